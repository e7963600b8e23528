/*
 * Holds six strings, header, bg, bg_sel, title_text, title_sel and separator_txt, each with its
 * own getter and setter and no other logic.
 */
package com.melromex.response;

public class MenuColor {
    /**
     * All six start null; setting one never affects another, and no setter checks or trims its
     * value.
     */
    private String header,bg, bg_sel, title_text, title_sel, separator_txt;

    public String getBg() {
        return bg;
    }

    public String getBg_sel() {
        return bg_sel;
    }

    public String getHeader() {
        return header;
    }

    public String getSeparator_txt() {
        return separator_txt;
    }

    public String getTitle_sel() {
        return title_sel;
    }

    public String getTitle_text() {
        return title_text;
    }

    public void setBg(String bg) {
        this.bg = bg;
    }

    public void setBg_sel(String bg_sel) {
        this.bg_sel = bg_sel;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public void setSeparator_txt(String separator_txt) {
        this.separator_txt = separator_txt;
    }

    public void setTitle_sel(String title_sel) {
        this.title_sel = title_sel;
    }

    public void setTitle_text(String title_text) {
        this.title_text = title_text;
    }
}
