package com.melromex.response;

/**
 * A contact person that can be called: id, name and number with country code.
 */
public class ContactResponse {

    private String id;
    private String name;
    private String number;
    private String countryCode;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
