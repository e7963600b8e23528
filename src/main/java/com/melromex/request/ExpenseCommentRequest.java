package com.melromex.request;

/**
 * A manager's decision on an expense: status, approved amount and comments.
 */
public class ExpenseCommentRequest {

    private String status;
    private double approved;
    private String comments;

    public void setStatus(String status) {
        this.status = status;
    }

    public void setApproved(double approved) {
        this.approved = approved;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }
}
