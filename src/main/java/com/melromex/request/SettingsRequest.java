/*
 * Holds user settings for a locale and two flags, with plain getters and setters.
 */
package com.melromex.request;

public class SettingsRequest {
    private String locale;
    /**
     * Boxed flags, so each can be null as well as true or false.
     */
    private Boolean push;
    private Boolean track;

    public String getLocale() {
        return this.locale;
    }

    public Boolean getPush() {
        return this.push;
    }

    public Boolean getTrack() {
        return this.track;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setPush(Boolean push) {
        this.push = push;
    }

    public void setTrack(Boolean track) {
        this.track = track;
    }
}
