package com.melromex.request;

import java.util.HashMap;

/**
 * Field values of a workflow entity to save; id is null for a new entity.
 */
public class WorkFlowEntityDataRequest {

    private String id;
    private HashMap<String, String> tags;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTags(HashMap<String, String> tags) {
        this.tags = tags;
    }
}
