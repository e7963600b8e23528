package com.melromex.response;

/**
 * A contact an OTP can be sent to: name and number with country code. A contact entered by hand has
 * no id.
 */
public class OTPContact {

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

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }
}
