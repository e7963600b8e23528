/*
 * Holds one step of an order's tracking list: label, time and stage strings, and a current flag
 * that defaults to false.
 */
package com.melromex.model;

public class OrderTracking {

    private String label;
    private String time;
    private String stage;
    private boolean current;

    public String getLabel() {
        return label;
    }

    public String getStage() {
        return stage;
    }

    public String getTime() {
        return time;
    }

    public boolean isCurrent() {
        return current;
    }

}
