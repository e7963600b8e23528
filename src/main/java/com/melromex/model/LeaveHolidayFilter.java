package com.melromex.model;

/**
 * A holiday filter entry offered in a spinner.
 */
public class LeaveHolidayFilter {

    private String name;

    public String getName() {
        return name;
    }
}
