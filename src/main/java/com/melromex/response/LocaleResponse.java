/*
 * Returns a url plus two string-to-string maps, data and userData, on top of the status fields.
 */
package com.melromex.response;

import java.util.HashMap;
import java.util.Map;

public class LocaleResponse extends GenericResponse {
    private String url;
    /**
     * HashMap keeps no key order, and setData swaps in any map, null included, while userData
     * changes only through getUserData's reference.
     */
    private Map<String, String> data = new HashMap<>();
    private Map<String, String> userData = new HashMap<>();

    public Map<String, String> getData() {
        return data;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getUserData() {
        return userData;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
