/*
 * Read-only button configuration: a key and value, label and hint text, colours kept as strings,
 * and a separate lead label and hint. customer and lead are KeyValue references that stay null
 * when never populated, and every field is exposed only through a getter.
 */
package com.melromex.model;

public class CheckButton {
    private String key;
    private KeyValue customer;
    private KeyValue lead;
    private String textColor;
    private String label;
    private String leadLabel;
    private String leadHint;
    private String hint;
    private String value;
    private String bgColor;

    public String getBgColor() {
        return bgColor;
    }

    public KeyValue getCustomer() {
        return customer;
    }

    public String getHint() {
        return hint;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return label;
    }

    public KeyValue getLead() {
        return lead;
    }

    public String getLeadHint() {
        return leadHint;
    }

    public String getLeadLabel() {
        return leadLabel;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getValue() {
        return value;
    }
}
