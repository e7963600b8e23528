/*
 * Carries a check-in form submission: a form id, its field values as a string map, an optional
 * follow-up and a timestamp.
 */
package com.melromex.request;

import java.util.HashMap;
import java.util.Map;

public class CheckInRequest {
    /**
     * Starts as an empty map so it is non-null before setData is called, but setData(null)
     * replaces it with null.
     */
    private Map<String, String> data = new HashMap();
    private String followUpComment;
    private Long followUpTime;
    private String formId;
    private long timeStamp;

    public long getTimeStamp() {
        return this.timeStamp;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public void setFollowUpComment(String followUpComment) {
        this.followUpComment = followUpComment;
    }

    public void setFollowUpTime(Long followUpTime) {
        this.followUpTime = followUpTime;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
