package com.melromex.model;

/**
 * A chosen quick filter value, sent with a picker request.
 */
public class QuickFilterRequest {

    private String id;
    private String value;

    public QuickFilterRequest(String id, String value) {
        this.id = id;
        this.value = value;
    }
}
