package com.melromex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An order (or ticket) type with its form fields; selected is the pick state.
 */
public class TypeOrder {

    private String id;
    private String title;
    private List<FormDetails> data = new ArrayList<>();
    private boolean selected;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public List<FormDetails> getData() {
        return data;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
