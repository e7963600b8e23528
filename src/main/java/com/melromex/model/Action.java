/*
 * Data holder for an action: an image reference, a type, a flag for showing keys, and a list of
 * KeyValue entries.
 */
package com.melromex.model;

import java.util.ArrayList;
import java.util.List;

public class Action {
    private String img;
    private boolean showKey;//false default
    private String type;
    /**
     * Starts as an empty list, so a fresh instance hands back an empty list rather than null; the
     * getter returns this same list object.
     */
    private List<KeyValue> values = new ArrayList<>();

    public String getImg() {
        return img;
    }

    public String getType() {
        return type;
    }

    public List<KeyValue> getValues() {
        return values;
    }

    public boolean isShowKey() {
        return showKey;
    }

}
