/*
 * Gathers the inputs for creating a team task, including its target records, a time window,
 * free-form data and info maps, priority and repeat settings. Only contactId, data and empLeadId
 * can be read back; the rest is write-only from Java code.
 */
package com.melromex.request;

import java.util.HashMap;
import java.util.Map;

public class CreateTeamTaskRequest {
    private String assetId;
    private String contactId;
    /**
     * Both maps start empty and non-null; their setters replace them outright, including with
     * null.
     */
    private Map<String, String> data = new HashMap();
    private String desc;
    private String empCustomerId;
    private String empLeadId;
    private Long endTime;
    private String formId;
    private String id;
    private Map<String, String> info = new HashMap();
    /**
     * interval is a string and intervalT a separate boxed integer; neither is tied to repeatT
     * here.
     */
    private String interval;
    private Integer intervalT;
    private String placeId;
    private String priority;
    private boolean repeatT;
    private Long startTime;
    private String title;

    public String getContactId() {
        return this.contactId;
    }

    public Map<String, String> getData() {
        return this.data;
    }

    public String getEmpLeadId() {
        return this.empLeadId;
    }

    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public void setDesc(String desc) {
        this.desc = desc;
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

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInfo(Map<String, String> info) {
        this.info = info;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    public void setIntervalT(Integer intervalT) {
        this.intervalT = intervalT;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    /**
     * Overloaded with the Boolean version below: a primitive or literal argument resolves to this
     * one.
     */
    public void setRepeatT(boolean repeatT) {
        this.repeatT = repeatT;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Unboxes with booleanValue, so passing null throws NullPointerException instead of clearing
     * the flag; for example setRepeatT((Boolean) null) fails, while setRepeatT(Boolean.TRUE)
     * stores true.
     */
    public void setRepeatT(Boolean repeat) {
        this.repeatT = repeat.booleanValue();
    }
}
