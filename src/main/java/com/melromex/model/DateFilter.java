/*
 * Holds a value, a key and a url as strings, plus a string-to-string map that starts empty; all
 * four are exposed through getters only.
 */
package com.melromex.model;

import java.util.HashMap;
import java.util.Map;

public class DateFilter {
    private String value, key, url;
    private Map<String, String> keyValue = new HashMap<>();

    public String getKey() {
        return key;
    }

    public Map<String, String> getKeyValue() {
        return keyValue;
    }

    public String getUrl() {
        return url;
    }

    public String getValue() {
        return value;
    }
}
