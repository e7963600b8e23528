/*
 * Carries the display data for one top-bar menu item: text, help, colour and thumb Strings, plus
 * an int size that reads 0 when no value is set.
 */
package com.melromex.model;

public class TopBarMenu {
    public TopBarMenu() {
    }

    public String getColor() {
        return color;
    }

    public String getHelp() {
        return help;
    }

    public int getSize() {
        return size;
    }

    public String getText() {
        return text;
    }

    public String getThumb() {
        return thumb;
    }

    private String color;
    private String help;
    private int size;
    private String text;
    private String thumb;
}
