package com.melromex.request;

/**
 * A comment posted on a task.
 */
public class CommentRequest {

    private String id;
    private String comment;

    public void setId(String id) {
        this.id = id;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
