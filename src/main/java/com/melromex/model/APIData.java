/*
 * Holds an id, an API URL, a parameter and an edit flag. All four are assigned only in the
 * constructor and read back through getters, since the class has no setters.
 */
package com.melromex.model;

public class APIData {
    private String id;
    private String apiUrl;
    private String param;
    private boolean edit;


    public APIData(String id, String apiUrl, String param, boolean edit) {
        this.id = id;
        this.apiUrl = apiUrl;
        this.param = param;
        this.edit = edit;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public String getId() {
        return id;
    }

    public String getParam() {
        return param;
    }

    public boolean isEdit() {
        return edit;
    }
}
