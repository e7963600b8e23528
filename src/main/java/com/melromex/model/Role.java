package com.melromex.model;

/**
 * A role offered in a spinner.
 */
public class Role {

    private String title;

    public String getTitle() {
        return title;
    }
}
