/*
 * Three strings for text, text color and background color, readable through getters only.
 */
package com.melromex.model;

public class HistoryBottomTab {
    private String bgcolor;
    private String text;
    private String textColor;

    public String getBgcolor() {
        return bgcolor;
    }

    public String getText() {
        return text;
    }

    public String getTextColor() {
        return textColor;
    }
}
