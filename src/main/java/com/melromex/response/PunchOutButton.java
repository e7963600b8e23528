/*
 * Holds three strings, bgColor, textColor and value, and a long time that defaults to 0, all
 * exposed through getters only.
 */
package com.melromex.response;

public class PunchOutButton {
    private String bgColor, textColor, value;
    private long time;

    public String getBgColor() {
        return bgColor;
    }

    public String getTextColor() {
        return textColor;
    }

    public long getTime() {
        return time;
    }

    public String getValue() {
        return value;
    }
}
