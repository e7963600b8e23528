package com.melromex.model;

/**
 * One selectable value of a report filter and whether it is selected.
 */
public class ReportSelectFilter {

    private String name;
    private String id;
    private boolean selected;

    public ReportSelectFilter(String name, String id, boolean selected) {
        this.name = name;
        this.id = id;
        this.selected = selected;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
