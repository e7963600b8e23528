package com.melromex.model;

/**
 * One note on a customer or lead: its text, type, creation time and creator, and an optional
 * attachment URL.
 */
public class CustomerNotes {

    private String id;
    private String note;
    private String type;
    private String created;
    private String createdBy;
    private String attachment;

    public String getId() {
        return id;
    }

    public String getNote() {
        return note;
    }

    public String getType() {
        return type;
    }

    public String getCreated() {
        return created;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getAttachment() {
        return attachment;
    }
}
