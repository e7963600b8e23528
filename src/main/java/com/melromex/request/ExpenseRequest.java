/*
 * Carries an expense entry: amount claimed, currency, date, description, title, comment, group,
 * and the values of an expense form. Getters exist for the scalar fields, while the form id and
 * form values are write-only here.
 */
package com.melromex.request;

import java.util.Map;

public class ExpenseRequest {
    /**
     * The claimed amount is a string, so any numeric parsing or rounding happens elsewhere.
     */
    private String claimed;
    private String comment;
    private String currency;
    /**
     * Boxed, so an unset date reads back as null.
     */
    private Long date;
    private String desc;
    private String expFormId;
    /**
     * No initial value, so this stays null unless setFormData is called.
     */
    private Map<String, String> formData;
    private String groupId;
    private String title;

    public String getClaimed() {
        return this.claimed;
    }

    public String getComment() {
        return this.comment;
    }

    public String getCurrency() {
        return this.currency;
    }

    public Long getDate() {
        return this.date;
    }

    public String getDesc() {
        return this.desc;
    }

    public String getGroupId() {
        return this.groupId;
    }

    public String getTitle() {
        return this.title;
    }

    public void setClaimed(String claimed) {
        this.claimed = claimed;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setExpFormId(String expFormId) {
        this.expFormId = expFormId;
    }

    public void setFormData(Map<String, String> formData) {
        this.formData = formData;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
