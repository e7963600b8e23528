/*
 * Collects a note with an optional attachment, a type and target ids; it has only setters, so
 * nothing in Java code reads the values back.
 */
package com.melromex.request;

public class NotesCreateRequest {
    private String attachment;
    private String empCustomerId;
    /**
     * Primitive, so it is false unless setEmpLeads(true) is called.
     */
    private boolean empLeads;
    private String entityId;
    private String note;
    private String type;

    public void setAttachment(String attachment) {
        this.attachment = attachment;
    }

    public void setEmpCustomerId(String empCustomerId) {
        this.empCustomerId = empCustomerId;
    }

    public void setEmpLeads(boolean empLeads) {
        this.empLeads = empLeads;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setType(String type) {
        this.type = type;
    }
}
