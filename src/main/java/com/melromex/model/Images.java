/*
 * Holds header, logo and menu strings plus alerts and global maps from string to string. The maps
 * start empty and the getters return them live, so entries added through them stay in this object.
 */
package com.melromex.model;

import java.util.HashMap;
import java.util.Map;

public class Images {
    private Map<String, String> alerts = new HashMap<>();
    private Map<String, String> global = new HashMap<>();
    private String header;
    private String logo;
    private String menu;

    public Map<String, String> getAlerts() {
        return alerts;
    }

    public Map<String, String> getGlobal() {
        return global;
    }

    public String getHeader() {
        return header;
    }

    public String getLogo() {
        return logo;
    }

    public String getMenu() {
        return menu;
    }
}
