/*
 * Carries a single notes string that can be set but has no getter in this class.
 */
package com.melromex.model;

public class Notes {

    private String notes;

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
