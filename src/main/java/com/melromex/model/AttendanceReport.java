/*
 * Read-only record of one attendance entry. It keeps an id, a date with in and out values, an out
 * date, and the duration as a message and as durationS. Every field is a String with getters only,
 * so any field never populated stays null.
 */
package com.melromex.model;

public class AttendanceReport {
    private String id;
    private String date;
    private String in;
    private String out;
    private String dateOut;
    private String durationMsg;
    private String durationS;

    public String getDate() {
        return date;
    }

    public String getDateOut() {
        return dateOut;
    }

    public String getDurationMsg() {
        return durationMsg;
    }

    public String getDurationS() {
        return durationS;
    }

    public String getId() {
        return id;
    }

    public String getIn() {
        return in;
    }

    public String getOut() {
        return out;
    }
}
