package com.melromex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A repeat frequency for team tasks (key and label) with the interval ranges it allows.
 */
public class Interval {

    private String key;
    private String value;
    private List<IntervalRange> range = new ArrayList<>();

    public Interval(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public List<IntervalRange> getRange() {
        return range;
    }
}
