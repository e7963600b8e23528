/*
 * Gathers the inputs for creating a task: links to a contact, customer, lead or place, a time
 * window, a starting Geo position, form values, follow-up details and OTP skip data. All fields
 * are independent; the class never checks that the ids agree, that start precedes end, or that
 * exactly one form of place is given. Only some fields have getters, and those return the stored
 * objects themselves.
 */
package com.melromex.request;

import com.melromex.model.Geo;

import java.util.Map;

public class CreateTaskRequest {
    private String contactId;
    /**
     * Unlike the check-in and check-out requests, this map has no initial value, so getData
     * returns null until setData is called.
     */
    private Map<String, String> data;
    private String empCustomerId;
    private String empLeadId;
    private Long endTime;
    private String followUpComment;
    private Long followUpTime;
    private String formId;
    /**
     * Defaults to false when never set.
     */
    private boolean otpSkip;
    private String otpSkipReason;
    /**
     * A nested place description sits beside the plain placeId; either, both or neither may be
     * set.
     */
    private PlaceRequest place;
    private String placeId;
    private Geo startGeo;
    /**
     * Boxed times, so an unset startTime or endTime stays null rather than 0.
     */
    private Long startTime;
    private String taskId;
    private String title;
    private String transactionId;
    /**
     * Boxed, so getType can return null and a caller unboxing it to int would throw.
     */
    private Integer type;

    public String getContactId() {
        return this.contactId;
    }

    public Map<String, String> getData() {
        return this.data;
    }

    public String getEmpLeadId() {
        return this.empLeadId;
    }

    public String getOtpSkipReason() {
        return this.otpSkipReason;
    }

    public PlaceRequest getPlace() {
        return this.place;
    }

    public Geo getStartGeo() {
        return this.startGeo;
    }

    public String getTransactionId() {
        return this.transactionId;
    }

    public Integer getType() {
        return this.type;
    }

    public boolean isOtpSkip() {
        return this.otpSkip;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public void setEmpCustomerId(String empCustomerId) {
        this.empCustomerId = empCustomerId;
    }

    public void setEmpLeadId(String empLeadId) {
        this.empLeadId = empLeadId;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public void setFollowUpComment(String followUpComment) {
        this.followUpComment = followUpComment;
    }

    public void setFollowUpTime(Long followUpTime) {
        this.followUpTime = followUpTime;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setOtpSkip(boolean otpSkip) {
        this.otpSkip = otpSkip;
    }

    public void setOtpSkipReason(String otpSkipReason) {
        this.otpSkipReason = otpSkipReason;
    }

    public void setPlace(PlaceRequest place) {
        this.place = place;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public void setStartGeo(Geo startGeo) {
        this.startGeo = startGeo;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setType(Integer type) {
        this.type = type;
    }
}
