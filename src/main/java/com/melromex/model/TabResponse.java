package com.melromex.model;

/**
 * A tab of a detail screen: key, title (value), and for web tabs the URL, its domain and whether
 * cookies are passed and the page scrolls.
 */
public class TabResponse {

    private String key;
    private String value;
    private String webUrl;
    private String domain;
    private boolean cookie;
    private boolean webScroll;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public String getDomain() {
        return domain;
    }

    public boolean isCookie() {
        return cookie;
    }

    public boolean isWebScroll() {
        return webScroll;
    }
}
