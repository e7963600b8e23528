/*
 * Holds a titled block of LayoutDetails rows with id, status, status color, entity id, thumb and
 * delete/edit flags. The class assigns none of its fields, so every getter returns null unless the
 * object was populated from outside.
 */
package com.melromex.model;

import java.util.List;

public class LayoutData {

    public List<LayoutDetails> getData() {
        return data;
    }

    private List<LayoutDetails> data;
    private String title;
    private String id;
    private String status;
    private String statusColor;
    private String entityId;
    /**
     * Boxed Boolean, so getDelete and getEdit can return null as well as true or false. Unboxing a
     * null value in a condition throws NullPointerException.
     */
    private Boolean delete;
    private Boolean edit;
    private String thumb;

    public Boolean getDelete() {
        return delete;
    }

    public Boolean getEdit() {
        return edit;
    }

    public String getEntityId() {
        return entityId;
    }

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public String getStatusColor() {
        return statusColor;
    }

    public String getTitle() {
        return title;
    }

    public String getThumb() {
        return thumb;
    }

}
