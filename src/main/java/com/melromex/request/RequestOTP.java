/*
 * Holds the details for requesting an OTP: a name, a number with its country code, plus the
 * contact, entity, form and task ids it relates to. Each field has a plain getter and setter.
 */
package com.melromex.request;

public class RequestOTP {
    private String contactId;
    /**
     * Country code and number are separate strings and are not joined or validated here.
     */
    private String countryCode;
    private String entityId;
    private String formId;
    private String name;
    private String number;
    /**
     * Primitive, so isStart reads false unless setStart(true) is called.
     */
    private boolean start;
    private String taskId;

    public String getContactId() {
        return this.contactId;
    }

    public String getCountryCode() {
        return this.countryCode;
    }

    public String getEntityId() {
        return this.entityId;
    }

    public String getFormId() {
        return this.formId;
    }

    public String getName() {
        return this.name;
    }

    public String getNumber() {
        return this.number;
    }

    public String getTaskId() {
        return this.taskId;
    }

    public boolean isStart() {
        return this.start;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setStart(boolean start) {
        this.start = start;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }
}
