/*
 * Describes one tracking widget: hint, icon, label and value text, with an Integer type that may
 * be null. Its three colour getters replace a null colour with a default and write that default
 * back into the field.
 */
package com.melromex.model;

public class TrackWidget {
    private String hint;
    private String icon;
    private String iconBgColor;
    private String label;

    public Integer getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    private Integer type;
    private String value;
    private String textColor;

    public String getHint() {
        return hint;
    }

    public String getIcon() {
        return icon;
    }

    public String getIconBgColor() {
        // The background defaults to white; the text and label colours default to black.
        if (iconBgColor == null)
            iconBgColor = "#FFFFFF";
        return iconBgColor;
    }

    public String getLabel() {
        return label;
    }

    public String getLabelC() {
        if (labelC == null)
            labelC = "#000000";
        return labelC;
    }

    private String labelC;


    public String getTextColor() {
        if (textColor == null)
            textColor = "#000000";
        return textColor;
    }
}
