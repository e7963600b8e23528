package com.melromex.model;

/**
 * A document type offered in a spinner; only its value is shown.
 */
public class DocTypeSearch {

    private String value;

    public String getValue() {
        return value;
    }
}
