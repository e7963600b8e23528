/*
 * A report row value paired with a link string.
 */
package com.melromex.model;

public class ReportRow {

    private String value;
    private String link;

    public String getLink() {
        return link;
    }

    public String getValue() {
        return value;
    }


}
