package com.melromex.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A tag field of an employee, customer or lead. LIST tags offer data as choices, and conditions
 * maps a chosen value to the sub-tags shown for it.
 */
public class Tags {

    private String id;
    private String name;
    private String type;
    private String value;
    private boolean mandatory;
    private List<String> data = new ArrayList<>();
    private Map<String, List<Tags>> conditions;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public boolean isMandatory() {
        return mandatory;
    }

    public List<String> getData() {
        return data;
    }

    public Map<String, List<Tags>> getConditions() {
        return conditions;
    }
}
