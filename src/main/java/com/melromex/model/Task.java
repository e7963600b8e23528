/*
 * Holds one task's details as a read-only bean, with a no-argument constructor, private fields and
 * getters. setContact is the only method that changes a value afterwards. The Long and Integer
 * fields are boxed, so any of them can be null, and unboxing a null into a primitive throws
 * NullPointerException; the boolean flags default to false. TaskClusterView wraps a Task and reads
 * its place coordinates to position a map marker.
 */
package com.melromex.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Task {

    public Task() {
    }

    private String taskParentId;
    private String comment;
    private boolean call;
    private String creator;
    /**
     * info, stages, addDetails and comments start as empty collections. Their getters return these
     * same objects, so a caller that adds or removes entries changes this Task's own data.
     */
    private HashMap<String, String> info = new HashMap<>();
    private List<KeyValue> stages = new ArrayList<KeyValue>();
    private String dUri;
    private Long start;
    /**
     * start is a Long while startTime, like endTime, is a String; the class keeps both forms side
     * by side and no method converts one into the other.
     */
    private String startTime;
    private String interval;
    private Integer intervalT;
    private String endTime;
    private String status;
    /**
     * Unlike the other lists, addInfo has no initializer, so getAddInfo returns null until a value
     * is assigned; check it before iterating.
     */
    private List<KeyValue> addInfo;
    private String title;
    private Long followUpTime;
    private boolean hideLink;
    private String followUpComment;
    private boolean editable;
    private String priority;
    private String desc;
    private String placeId;
    private String priorityColor;
    private String formTitle;
    private boolean downloadPdf;
    private boolean followUp;
    private boolean repeatT;
    private String formId;
    private Long complete;
    private boolean create;
    /**
     * TaskClusterView reads place.getLat() and place.getLng() in its constructor, so a task whose
     * place is null can't be wrapped there.
     */
    private Place place;
    private boolean delete;
    private String id;
    private String empLead;
    private String empName;
    private KeyValue contact;
    private String empColor;
    private String empCustomer;
    private String empLeadId;
    private String empCustomerId;
    private List<AddInfoResponse> addDetails = new ArrayList<>();
    private List<ExpenseComment> comments = new ArrayList<>();
    private Long created;
    private Long started;
    private String empThumb;

    public String getTaskParentId() {
        return taskParentId;
    }

    public String getComment() {
        return comment;
    }

    public List<ExpenseComment> getComments() {
        return comments;
    }

    public boolean isCall() {
        return call;
    }

    public String getCreator() {
        return creator;
    }

    public HashMap<String, String> getInfo() {
        return info;
    }

    public List<KeyValue> getStages() {
        return stages;
    }

    public String getdUri() {
        return dUri;
    }

    public Long getStart() {
        return start;
    }

    public Long getEnd() {
        return end;
    }

    public String getInterval() {
        return interval;
    }

    public Integer getIntervalT() {
        return intervalT;
    }

    public String getStatus() {
        return status;
    }

    public List<KeyValue> getAddInfo() {
        return addInfo;
    }

    public String getTitle() {
        return title;
    }

    public Long getStarted() {
        return started;
    }

    public String getEmpThumb() {
        return empThumb;
    }

    public boolean isHideLink() {
        return hideLink;
    }

    public String getFollowUpComment() {
        return followUpComment;
    }

    public boolean isEditable() {
        return editable;
    }

    public String getPriority() {
        return priority;
    }

    public String getDesc() {
        return desc;
    }

    public String getPlaceId() {
        return placeId;
    }

    public String getPriorityColor() {
        return priorityColor;
    }

    public String getFormTitle() {
        return formTitle;
    }

    public boolean isDownloadPdf() {
        return downloadPdf;
    }

    public boolean isRepeatT() {
        return repeatT;
    }

    public String getFormId() {
        return formId;
    }

    public Long getComplete() {
        return complete;
    }

    public boolean isCreate() {
        return create;
    }

    public boolean isDelete() {
        return delete;
    }

    public String getId() {
        return id;
    }

    public String getEmpLead() {
        return empLead;
    }

    public String getEmpName() {
        return empName;
    }

    public KeyValue getContact() {
        return contact;
    }

    public String getEmpColor() {
        return empColor;
    }

    public String getEmpCustomer() {
        return empCustomer;
    }

    public String getEmpLeadId() {
        return empLeadId;
    }

    public String getEmpCustomerId() {
        return empCustomerId;
    }

    public List<AddInfoResponse> getAddDetails() {
        return addDetails;
    }

    public boolean isFollowUp() {
        return followUp;
    }

    public String getAssetId() {
        return assetId;
    }

    /**
     * These fields are declared after the getters that read them; Java instance fields are visible
     * across the whole class, so this order changes nothing.
     */
    private Long end;
    private String assetId;

    public Place getPlace() {
        return place;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public Long getFollowUpTime() {
        return followUpTime;
    }

    /**
     * Replaces the contact reference outright; passing null clears it.
     */
    public void setContact(KeyValue contact) {
        this.contact = contact;
    }

    public Long getCreated() {
        return created;
    }
}
