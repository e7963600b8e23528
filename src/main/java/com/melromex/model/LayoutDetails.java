/*
 * Holds icon, color, key and value strings for one row. No field is assigned in this class, so
 * each getter returns null unless the object was populated externally.
 */
package com.melromex.model;

public class LayoutDetails {

    private String icon;
    private String color;
    private String key;
    private String value;

    public String getIcon() {
        return icon;
    }

    public String getColor() {
        return color;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }


}
