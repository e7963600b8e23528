/*
 * Describes one entry of a task list, with its location (lat, lng, address, gmapAddr), timing
 * values, status, priority and an attached TaskDetailResponse. Values are read through getters.
 * gmapAddr and selected are the only fields with setters, so they are the only values that can be
 * changed through methods after the object is built.
 */
package com.melromex.model;

import com.melromex.response.TaskDetailResponse;

import java.util.ArrayList;
import java.util.List;

public class TaskList {

    public String getStatusCC() {
        return statusCC;
    }

    private String statusCC;

    public TaskList() {
    }

    public String getGmapAddr() {
        return gmapAddr;
    }

    public void setGmapAddr(String gmapAddr) {
        this.gmapAddr = gmapAddr;
    }

    private String gmapAddr;
    private Long start;
    private Long complete;
    private String status;
    private String id;
    private String title;
    private String hint;
    private String group;
    private String leadId;
    /**
     * lat and lng are boxed Doubles and either can be null, so check both before building a map
     * coordinate or unboxing into double.
     */
    private Double lat;
    private Double lng;
    private String creator;
    private String desc;
    private String formTitle;
    private String address;
    private Action action;
    private Long created;
    private Long started;
    private Long end;
    /**
     * addDetails starts as an empty list, whereas detail has no initializer and may be null.
     */
    private List<AddInfoResponse> addDetails = new ArrayList<>();
    private TaskDetailResponse detail;
    /**
     * Defaults to false; setSelected assigns it with no check, so repeated calls with the same
     * value are harmless.
     */
    private boolean selected;
    private String assetId;

    public String getPriorityColor() {
        return priorityColor;
    }

    private String priorityColor;

    public String getPriority() {
        return priority;
    }

    private String priority;

    public String getAssetId() {
        return assetId;
    }

    public TaskDetailResponse getDetail() {
        return detail;
    }

    public Long getStart() {
        return start;
    }

    public Long getComplete() {
        return complete;
    }

    public String getStatus() {
        return status;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getHint() {
        return hint;
    }

    public String getGroup() {
        return group;
    }

    public String getLeadId() {
        return leadId;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }

    public String getCreator() {
        return creator;
    }

    public String getDesc() {
        return desc;
    }

    public String getFormTitle() {
        return formTitle;
    }

    public Long getCreated() {
        return created;
    }

    public Long getStarted() {
        return started;
    }

    public Long getEnd() {
        return end;
    }

    public List<AddInfoResponse> getAddDetails() {
        return addDetails;
    }

    public String getAddress() {
        return address;
    }

    public Action getAction() {
        return action;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getDuration() {
        return duration;
    }

    public String getDistance() {
        return distance;
    }

    /**
     * duration and distance are plain Strings; this class does no unit handling or numeric parsing
     * on them.
     */
    private String duration;
    private String distance;

    public String getEmpCustId() {
        return empCustId;
    }

    private String empCustId;
}
