/*
 * Describes one leave entry: status strings, leave type, slot, duration, from and to strings,
 * comment, cancel and comment permissions, and extra detail rows. Every member is a getter and the
 * class never assigns a field, so values are present only when the object is populated from
 * outside.
 */
package com.melromex.model;

import java.util.ArrayList;
import java.util.List;

public class LeaveList {

    private String id;
    private String status;
    private String enumStatus;
    private String name;
    /**
     * Boxed Integer, so getSlot may return null. The primitive duration and noOfDays instead
     * default to 0.
     */
    private Integer slot;
    /**
     * A float. duration and noOfDays are separate fields, and nothing here derives one from the
     * other.
     */
    private float duration;
    private String fromS;
    private String toS;
    private String comment;
    private boolean cancel;
    private boolean canComment;
    private String statusC;
    private String hint;
    private LeaveType leaveType;
    /**
     * Starts empty, so getAddDetails returns a non-null, mutable list unless the object is
     * populated with a different one.
     */
    private List<AddInfoResponse> addDetails = new ArrayList<>();
    private String workDate;
    private int noOfDays;

    public List<AddInfoResponse> getAddDetails() {
        return addDetails;
    }

    public String getHint() {
        return hint;
    }

    public String getComment() {
        return comment;
    }

    public float getDuration() {
        return duration;
    }

    public String getEnumStatus() {
        return enumStatus;
    }

    public String getFromS() {
        return fromS;
    }

    public String getId() {
        return id;
    }

    public LeaveType getLeaveType() {
        return leaveType;
    }

    public String getName() {
        return name;
    }

    public Integer getSlot() {
        return slot;
    }

    public String getStatus() {
        return status;
    }

    public String getToS() {
        return toS;
    }

    public boolean isCancel() {
        return cancel;
    }

    public boolean isCanComment() {
        return canComment;
    }

    public String getStatusC() {
        return statusC;
    }

    public String getWorkDate() {
        return workDate;
    }

    public int getNoOfDays() {
        return noOfDays;
    }

}
