package com.melromex.model;

/**
 * A leave status chip of the leave history filter and whether it is selected.
 */
public class LeaveStatusFilter {

    private boolean selected;
    private String title;

    public LeaveStatusFilter(boolean selected, String title) {
        this.selected = selected;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }
}
