package com.melromex.model;

/**
 * One summary cell under the history map: title, value, hint and icon URL.
 */
public class HistoryBottomBar {

    private String title;
    private String value;
    private String hint;
    private String icon;

    public String getTitle() {
        return title;
    }

    public String getValue() {
        return value;
    }

    public String getHint() {
        return hint;
    }

    public String getIcon() {
        return icon;
    }
}
