package com.melromex.model;

/**
 * The API a form field calls when its value changes: URL and parameter.
 */
public class OnChangeApi {

    private String apiUrl;
    private String param;

    public String getApiUrl() {
        return apiUrl;
    }

    public String getParam() {
        return param;
    }
}
