/*
 * Holds a key and value String pair, read only through getters; both stay null until assigned.
 */
package com.melromex.model;

public class TrackStatus {
    private String key;

    public TrackStatus() {
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    private String value;
}
