package com.melromex.request;

/**
 * A change of a leave's status (e.g. cancel) with a comment.
 */
public class UpdateLeave {

    private String status;
    private String comment;

    public void setStatus(String status) {
        this.status = status;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
