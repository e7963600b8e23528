/*
 * Holds user settings: a tracking-control flag, a push flag and a locale that defaults to "en"
 * until setLocale replaces it; setLocale(null) stores null.
 */
package com.melromex.model;

public class AppSettings {
    private boolean controlTrack;
    private String locale = "en";
    private boolean push;

    public String getLocale() {
        return locale;
    }

    public boolean isControlTrack() {
        return controlTrack;
    }

    public boolean isPush() {
        return push;
    }

    public void setControlTrack(boolean controlTrack) {
        this.controlTrack = controlTrack;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setPush(boolean push) {
        this.push = push;
    }
}
