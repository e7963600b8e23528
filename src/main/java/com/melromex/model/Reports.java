/*
 * A saved report entry with an id, a title, key-value info items that start as an empty list, and
 * an edit flag that reads false unless set from outside.
 */
package com.melromex.model;

import java.util.ArrayList;
import java.util.List;

public class Reports {

    private String id;
    private boolean edit;
    private String title;
    private List<KeyValue> info = new ArrayList<>();

    public String getId() {
        return id;
    }

    public List<KeyValue> getInfo() {
        return info;
    }

    public String getTitle() {
        return title;
    }

    public boolean isEdit() {
        return edit;
    }
}
