/*
 * Carries a single notes string with a setter but no getter in this class.
 */
package com.melromex.model;

public class OrderNotes {

    private String notes;

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
