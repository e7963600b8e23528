package com.melromex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A quick filter of the customer or lead picker: its id, title and the values to choose from.
 */
public class QuickFilter {

    private String id;
    private String title;
    private List<KeyValue> values = new ArrayList<>();

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public List<KeyValue> getValues() {
        return values;
    }
}
