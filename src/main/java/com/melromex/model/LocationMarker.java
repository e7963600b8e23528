/*
 * Describes a map marker with color, title, type and icon fixed at construction. Color and title
 * have setters, and a separate label list can be filled afterwards.
 */
package com.melromex.model;

import java.util.ArrayList;
import java.util.List;

public class LocationMarker {

    private String color;
    private String title;
    private String icon;
    /**
     * Not set by the constructor. It starts empty, and getLabels hands out this same list, so
     * labels are added by mutating what it returns.
     */
    private List<String> labels = new ArrayList<>();
    private int type;


    /**
     * The only constructor, so every marker needs all four values. The parameter order is color,
     * title, type, icon, which differs from the field order.
     */
    public LocationMarker(String color, String title, int type, String icon) {
        this.color = color;
        this.title = title;
        this.type = type;
        this.icon = icon;
    }

    public String getColor() {
        return color;
    }

    public String getIcon() {
        return icon;
    }

    public List<String> getLabels() {
        return labels;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
