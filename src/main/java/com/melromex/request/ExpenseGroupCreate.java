package com.melromex.request;

/**
 * A new expense group, by title.
 */
public class ExpenseGroupCreate {

    private String title;

    public ExpenseGroupCreate(String title) {
        this.title = title;
    }
}
