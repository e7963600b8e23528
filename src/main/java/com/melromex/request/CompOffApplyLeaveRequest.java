/*
 * Holds four string fields for a leave application tied to a work date, with a getter and setter
 * for each.
 */
package com.melromex.request;

public class CompOffApplyLeaveRequest {
    private String comment;
    /**
     * Both date and workDate are kept as unparsed strings, so their format is whatever the caller
     * supplies and nothing orders them.
     */
    private String date;
    private String leaveTypeId;
    private String workDate;

    public String getComment() {
        return this.comment;
    }

    public String getDate() {
        return this.date;
    }

    public String getLeaveTypeId() {
        return this.leaveTypeId;
    }

    public String getWorkDate() {
        return this.workDate;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setLeaveTypeId(String leaveTypeId) {
        this.leaveTypeId = leaveTypeId;
    }

    public void setWorkDate(String workDate) {
        this.workDate = workDate;
    }
}
