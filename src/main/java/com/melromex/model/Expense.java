/*
 * Detailed expense record. It holds amounts and currency as strings, a date as both a string and a
 * long, group and form identifiers, a status with its color, the employee's name and color, and
 * permission flags. It also holds lists of form details, comments, timeline entries, audit history
 * and stage key-values. The five lists start empty, so a fresh Expense returns empty lists rather
 * than null. Only actionbtn and amountLabel have setters, so every other value is read-only
 * through this class's methods.
 */
package com.melromex.model;

import com.melromex.response.Actions;

import java.util.ArrayList;
import java.util.List;

public class Expense {

    private List<FormDetails> data = new ArrayList<>();
    /**
     * Amounts are kept as strings, so any arithmetic needs parsing by the caller.
     */
    private String claimed;
    private String currency;
    private String approved;
    private String date;
    /**
     * The long sits alongside the string date as a separate field, and nothing here keeps the two
     * consistent.
     */
    private long dateTime;
    private String desc;
    private String group;
    private String groupId;
    private String id;
    private String title;
    private String expFormId;
    private String status;
    private String statusColor;
    private String thumb;
    /**
     * canComment and edit are plain flags with no setters, and they default to false.
     */
    private boolean canComment;
    private List<ExpenseComment> comment = new ArrayList<>();
    private boolean edit;
    private String empName;
    private String empColor;
    private List<Timeline> timeline = new ArrayList<>();
    private List<AuditHistory> auditHistory = new ArrayList<>();
    private String last;
    private String groupKey;
    private String formTitle;
    private List<KeyValue> stages = new ArrayList<>();
    /**
     * Besides amountLabel, this is the only field with a setter; it is null until setActionbtn is
     * called.
     */
    private Actions actionbtn;
    private String amountLabel;
    private boolean grpUpdate;

    public Actions getActionbtn() {
        return actionbtn;
    }

    public String getAmountLabel() {
        return amountLabel;
    }

    public String getApproved() {
        return approved;
    }

    public List<AuditHistory> getAuditHistory() {
        return auditHistory;
    }

    public String getClaimed() {
        return claimed;
    }

    public List<ExpenseComment> getComment() {
        return comment;
    }

    public String getCurrency() {
        return currency;
    }

    public List<FormDetails> getData() {
        return data;
    }

    public String getDate() {
        return date;
    }

    public long getDateTime() {
        return dateTime;
    }

    public String getDesc() {
        return desc;
    }

    public String getEmpColor() {
        return empColor;
    }

    public String getEmpName() {
        return empName;
    }

    public String getExpFormId() {
        return expFormId;
    }

    public String getFormTitle() {
        return formTitle;
    }

    public String getGroup() {
        return group;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupKey() {
        return groupKey;
    }

    public String getId() {
        return id;
    }

    public String getLast() {
        return last;
    }

    public List<KeyValue> getStages() {
        return stages;
    }

    public String getStatus() {
        return status;
    }

    public String getStatusColor() {
        return statusColor;
    }

    public String getThumb() {
        return thumb;
    }

    public List<Timeline> getTimeline() {
        return timeline;
    }

    public String getTitle() {
        return title;
    }

    public boolean isCanComment() {
        return canComment;
    }

    public boolean isEdit() {
        return edit;
    }

    public boolean isGrpUpdate() {
        return grpUpdate;
    }

    public void setActionbtn(Actions actionbtn) {
        this.actionbtn = actionbtn;
    }

    public void setAmountLabel(String amountLabel) {
        this.amountLabel = amountLabel;
    }
}
