/*
 * Describes a report to create or edit: type and subtype, title, filter conditions, a date filter,
 * extra fields, sharing, and schedule settings such as frequency, hour and recipient emails. Every
 * field has a getter and setter that store and return values as is, with no check that schedule
 * settings are present when scheduled is true.
 */
package com.melromex.request;

import com.melromex.model.ReportCondition;
import com.melromex.model.ReportDateFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportCreate {
    /**
     * Maps each key to a list of strings; it starts empty and non-null, but setAdditionalField
     * replaces it outright, including with null.
     */
    private Map<String, List<String>> additionalField = new HashMap();
    /**
     * Starts as an empty list; getConditions returns this same list, so adding to it changes the
     * request.
     */
    private List<ReportCondition> conditions = new ArrayList();
    private ReportDateFilter dateFilter;
    private String dateType;
    /**
     * Boxed unlike the other flags, so getEdit can return null as well as true or false, and
     * unboxing it directly would throw when unset.
     */
    private Boolean edit;
    /**
     * A single string; any splitting into several addresses is not done here.
     */
    private String emails;
    private boolean creatNRun;
    private boolean shared;
    private String frequency;
    private String id;
    /**
     * Reads 0 until set, and setHourOfDay accepts any int without a range check.
     */
    private int hourOfDay;
    private boolean scheduled;
    private String subType;
    private String title;
    private String type;

    public Map<String, List<String>> getAdditionalField() {
        return this.additionalField;
    }

    public List<ReportCondition> getConditions() {
        return this.conditions;
    }

    public ReportDateFilter getDateFilter() {
        return this.dateFilter;
    }

    public String getDateType() {
        return this.dateType;
    }

    public Boolean getEdit() {
        return this.edit;
    }

    public String getEmails() {
        return this.emails;
    }

    public String getFrequency() {
        return this.frequency;
    }

    public int getHourOfDay() {
        return this.hourOfDay;
    }

    public String getId() {
        return this.id;
    }

    public String getSubType() {
        return this.subType;
    }

    public String getTitle() {
        return this.title;
    }

    public String getType() {
        return this.type;
    }

    public boolean isCreatNRun() {
        return this.creatNRun;
    }

    public boolean isScheduled() {
        return this.scheduled;
    }

    public boolean isShared() {
        return this.shared;
    }

    public void setAdditionalField(Map<String, List<String>> additionalFields) {
        this.additionalField = additionalFields;
    }

    public void setConditions(List<ReportCondition> conditions) {
        this.conditions = conditions;
    }

    public void setCreatNRun(boolean creatNRun) {
        this.creatNRun = creatNRun;
    }

    public void setDateFilter(ReportDateFilter dateFilter) {
        this.dateFilter = dateFilter;
    }

    public void setDateType(String dateType) {
        this.dateType = dateType;
    }

    public void setEdit(Boolean edit) {
        this.edit = edit;
    }

    public void setEmails(String emails) {
        this.emails = emails;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public void setHourOfDay(int hourOfDay) {
        this.hourOfDay = hourOfDay;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(String type) {
        this.type = type;
    }
}
