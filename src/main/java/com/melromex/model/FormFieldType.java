/*
 * Holds a key, value and type, a list of KeyValue choices and a selected KeyValue. Values come
 * through the constructors, and only selectedVal can change afterwards.
 */
package com.melromex.model;

import java.util.List;

public class FormFieldType {
    private List<KeyValue> data;
    private String key;
    private KeyValue selectedVal;
    private String type;
    private String value;

    public FormFieldType(String key, String value, String type, List<KeyValue> data, KeyValue selectedVal) {
        this.key = key;
        this.value = value;
        this.type = type;
        this.data = data;
        this.selectedVal = selectedVal;
    }

    /**
     * Leaves key, data and selectedVal null.
     */
    public FormFieldType(String value, String type) {
        this.value = value;
        this.type = type;
    }

    /**
     * Every field stays null; only selectedVal can be filled in later, through its setter.
     */
    public FormFieldType() {
    }

    public List<KeyValue> getData() {
        return data;
    }

    public String getKey() {
        return key;
    }

    public KeyValue getSelectedVal() {
        return selectedVal;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setSelectedVal(KeyValue selectedVal) {
        this.selectedVal = selectedVal;
    }
}
