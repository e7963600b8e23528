package com.melromex.model;

/**
 * A user role offered in a spinner.
 */
public class UserRole {

    private String title;

    public String getTitle() {
        return title;
    }
}
