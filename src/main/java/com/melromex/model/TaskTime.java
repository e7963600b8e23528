/*
 * Pairs a title with a date string and a time type, all set once by the constructor; with no
 * setters, an instance can't change after it is built.
 */
package com.melromex.model;

public class TaskTime {
    private String title;
    private String date;
    private String timeType;

    public TaskTime(String title, String date, String timeType) {
        this.date = date;
        this.title = title;
        this.timeType = timeType;
    }

    public String getDate() {
        return date;
    }

    public String getTimeType() {
        return timeType;
    }

    public String getTitle() {
        return title;
    }
}
