package com.melromex.response;

/**
 * A language the app can be shown in: its key, title and the URL of its labels.
 */
public class AppLocale {

    private String key;
    private String title;
    private String url;

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }
}
