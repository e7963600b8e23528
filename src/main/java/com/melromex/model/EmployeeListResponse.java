package com.melromex.model;

/**
 * One employee row of the employee list: id, name and thumbnail URL.
 */
public class EmployeeListResponse {

    private String id;
    private String name;
    private String thumb;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getThumb() {
        return thumb;
    }
}
