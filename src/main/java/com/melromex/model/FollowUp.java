/*
 * Holds a boxed Long date, a comment and a Boolean enable flag, built either empty or from all
 * three values. The boxed types let each field be null, so callers that unbox date or enable must
 * check for null first.
 */
package com.melromex.model;

public class FollowUp {
    private Long date;
    private String comment;
    private Boolean enable;

    public FollowUp() {
    }

    public String getComment() {
        return comment;
    }

    public Long getDate() {
        return date;
    }

    public Boolean getEnable() {
        return enable;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public void setEnable(Boolean enable) {
        this.enable = enable;
    }

    public FollowUp(Long date, String comment, Boolean enable) {
        this.date = date;
        this.comment = comment;
        this.enable = enable;
    }
}
