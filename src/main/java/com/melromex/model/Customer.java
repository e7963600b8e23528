package com.melromex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A customer (or lead) as picked in lists and filters: id and name, an optional right-hand label
 * and extra info rows. selected is the pick state in multi-select lists.
 */
public class Customer {

    private String id;
    private String name;
    private String right;
    private boolean selected;
    private List<KeyValue> addInfo = new ArrayList<>();

    public Customer() {
    }

    public Customer(String id, String name, boolean selected) {
        this.id = id;
        this.name = name;
        this.selected = selected;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRight() {
        return right;
    }

    public boolean isSelected() {
        return selected;
    }

    public List<KeyValue> getAddInfo() {
        return addInfo;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
