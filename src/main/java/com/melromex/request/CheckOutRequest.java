/*
 * Carries a check-out submission: form values, an optional follow-up, a location, a transaction id
 * and an OTP skip flag with its reason; the setters store values and the getters return them as
 * is.
 */
package com.melromex.request;

import java.util.HashMap;
import java.util.Map;

public class CheckOutRequest {
    /**
     * Initialised empty, so getData returns a non-null map unless setData is given null; getData
     * hands out this same map, so a caller's edits change the request.
     */
    private Map<String, String> data = new HashMap();
    private String followUpComment;
    private Long followUpTime;
    private String formId;
    private Double lat;
    private Double lng;
    /**
     * Defaults to false; nothing here requires otpSkipReason to be set when this is true.
     */
    private boolean otpSkip;
    private String otpSkipReason;
    private String transactionId;

    public Map<String, String> getData() {
        return this.data;
    }

    public String getFormId() {
        return this.formId;
    }

    public String getOtpSkipReason() {
        return this.otpSkipReason;
    }

    public String getTransactionId() {
        return this.transactionId;
    }

    public boolean isOtpSkip() {
        return this.otpSkip;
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

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public void setOtpSkip(boolean otpSkip) {
        this.otpSkip = otpSkip;
    }

    public void setOtpSkipReason(String otpSkipReason) {
        this.otpSkipReason = otpSkipReason;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }
}
