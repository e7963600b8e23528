/*
 * Holds three independent strings, bg, slider and title, each null until its own setter is called;
 * no method checks their format.
 */
package com.melromex.response;

public class HeaderColor {
    private String bg, slider, title;

    public String getBg() {
        return bg;
    }

    public String getSlider() {
        return slider;
    }

    public String getTitle() {
        return title;
    }

    public void setBg(String bg) {
        this.bg = bg;
    }

    public void setSlider(String slider) {
        this.slider = slider;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
