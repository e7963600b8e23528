package com.melromex.request;

/**
 * A manager's decision on an employee's leave: status and comment.
 */
public class EmployeeLeaveRequest {

    private String status;
    private String comment;

    public void setStatus(String status) {
        this.status = status;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
