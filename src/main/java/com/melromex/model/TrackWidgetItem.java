/*
 * Describes one tracking entry: a nullable Long time, a date String, address, label and colours,
 * plus a list of TrackWidget details. info starts empty, so getInfo returns a list rather than
 * null.
 */
package com.melromex.model;

import java.util.ArrayList;
import java.util.List;

public class TrackWidgetItem {
    private Long time;
    private String date;
    private String address;
    private String label;
    private String bgColor;
    private String textColor;
    private String timeTaken;
    private String icon;
    private String iconBgColor;
    private List<TrackWidget> info = new ArrayList<>();

    public String getTimeTaken() {
        return timeTaken;
    }

    public Long getTime() {
        return time;
    }

    public String getDate() {
        return date;
    }

    public String getAddress() {
        return address;
    }

    public String getLabel() {
        return label;
    }

    public String getBgColor() {
        // A null bgColor or iconBgColor becomes white and textColor becomes black. The default is
        // saved into the field, so the first call changes the object's state and later calls
        // return the stored value.
        if (bgColor == null)
            bgColor = "#FFFFFF";
        return bgColor;
    }

    public String getTextColor() {
        if (textColor == null)
            textColor = "#000000";
        return textColor;
    }

    public String getIcon() {
        return icon;
    }

    public String getIconBgColor() {
        if (iconBgColor == null)
            iconBgColor = "#FFFFFF";
        return iconBgColor;
    }

    public List<TrackWidget> getInfo() {
        return info;
    }
}
