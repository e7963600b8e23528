package com.melromex.model;

/**
 * A date range picked in a form, kept as the two formatted date strings.
 */
public class FormDateRange {

    private String start;
    private String end;

    public FormDateRange(String start, String end) {
        this.start = start;
        this.end = end;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }
}
