package com.melromex.response;

/**
 * The new value of a dependent form field, returned by a field's on-change API.
 */
public class IdValue {

    private String id;
    private String value;

    public String getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
