package com.melromex.model;

/**
 * One repeat interval of a frequency: its numeric key and label.
 */
public class IntervalRange {

    private int key;
    private String value;

    public IntervalRange(int key, String value) {
        this.key = key;
        this.value = value;
    }

    public int getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
