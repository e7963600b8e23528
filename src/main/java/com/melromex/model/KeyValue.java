/*
 * Holds a key/value pair along with selection, status, color and parent/child identifiers.
 * Identity depends on the key alone: equals and hashCode both read only the key field. Every other
 * field can change without affecting how an instance behaves in a set or as a map key.
 */
package com.melromex.model;

import java.util.ArrayList;
import java.util.List;

public class KeyValue {

    private String key;
    private String value;
    private boolean selected;
    /**
     * Starts as an empty list, so getData returns a non-null list until setData replaces it.
     * setData stores the given reference as is, and that includes null.
     */
    private List<FormDetails> data = new ArrayList<>();
    private String vColor;
    private String status;
    private String id;
    private String parentId;
    private String url;
    private String created;
    private boolean open;
    private boolean approved;
    private boolean actioned;
    private boolean cm;
    private String formTitle;
    private String color;
    private String uniqueId;


    public KeyValue() {
    }

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Sets selected directly; the two-argument constructor leaves it false, the default for a
     * boolean field.
     */
    public KeyValue(String key, String value, boolean selected) {
        this.key = key;
        this.value = value;
        this.selected = selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public boolean isSelected() {
        return selected;
    }

    public List<FormDetails> getData() {
        return data;
    }

    public void setData(List<FormDetails> data) {
        this.data = data;
    }

    public String getvColor() {
        return vColor;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getStatus() {
        return status;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getParentId() {
        return parentId;
    }

    public String getUrl() {
        return url;
    }

    public String getCreated() {
        return created;
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isApproved() {
        return approved;
    }

    public boolean isActioned() {
        return actioned;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }

    public void setActioned(boolean actioned) {
        this.actioned = actioned;
    }

    public boolean isCm() {
        return cm;
    }

    public void setCm(boolean cm) {
        this.cm = cm;
    }

    public String getFormTitle() {
        return formTitle;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getColor() {
        return color;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    @Override
    public int hashCode() {
        // Only the key feeds the hash. Starting from 0, 31 * 0 + key.hashCode() is just
        // key.hashCode(), and a null key hashes to 0. This matches equals treating two null keys
        // as equal.
        int result = 0;
        result = 31 * result + (key != null ? key.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Compares against KeyValue.class exactly, so an instance of any subclass is never equal
        // to a KeyValue, even when the keys match.
        if (obj == null || obj.getClass() != KeyValue.class) return false;
        boolean result = false;
        KeyValue contact = (KeyValue) obj;
        // Equality depends only on key. new KeyValue("a", "x") equals new KeyValue("a", "y"), so
        // adding both to a HashSet keeps only the first. Two instances with null keys are equal.
        result = (this.key != null ? this.key.equals(contact.key) : contact.key == null);
        return result;
    }
}
