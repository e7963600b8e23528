package com.melromex.model;

/**
 * A leave type offered when applying for leave; compOff marks compensatory-off leave.
 */
public class LeaveType {

    private String id;
    private String name;
    private boolean compOff;

    public LeaveType(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isCompOff() {
        return compOff;
    }
}
