/*
 * Mutable holder of three strings: type, macro key and field id. Each has a plain getter and
 * setter with no validation, so any of them may be null.
 */
package com.melromex.model;

public class OperationTab {

    private String type;
    private String macroKey;
    private String fieldId;

    public String getType() {
        return type;
    }

    public String getFieldId() {
        return fieldId;
    }

    public String getMacroKey() {
        return macroKey;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public void setMacroKey(String macroKey) {
        this.macroKey = macroKey;
    }
}
