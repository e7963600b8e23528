/*
 * Carries the fields of a leave application as plain mutable properties, with a getter and setter
 * for each and no validation or conversion between them.
 */
package com.melromex.request;

public class ApplyLeaveRequest {
    private String applyType;
    private String comment;
    private String fromS;
    private String leaveTypeId;
    /**
     * Boxed, so an unset slot stays null rather than defaulting to 0; the bounds fromS and toS are
     * kept as raw strings and never parsed here.
     */
    private Integer slot;
    private String toS;

    public String getApplyType() {
        return this.applyType;
    }

    public String getComment() {
        return this.comment;
    }

    public String getFromS() {
        return this.fromS;
    }

    public String getLeaveTypeId() {
        return this.leaveTypeId;
    }

    public Integer getSlot() {
        return this.slot;
    }

    public String getToS() {
        return this.toS;
    }

    public void setApplyType(String applyType) {
        this.applyType = applyType;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setFromS(String fromS) {
        this.fromS = fromS;
    }

    public void setLeaveTypeId(String leaveTypeId) {
        this.leaveTypeId = leaveTypeId;
    }

    public void setSlot(Integer slot) {
        this.slot = slot;
    }

    public void setToS(String toS) {
        this.toS = toS;
    }
}
