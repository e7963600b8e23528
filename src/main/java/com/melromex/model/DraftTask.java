/*
 * Mutable holder that groups a customer, a place, a leads key-value, a task type, a title and a
 * FormDetailResponse. Every field starts null and has a plain getter and setter with no checks, so
 * any combination may be left unset, and callers must handle null for each.
 */
package com.melromex.model;

import com.melromex.response.FormDetailResponse;

public class DraftTask {
    private Customer customer;
    private FormDetailResponse formDetailResponse;
    private Place place;
    private KeyValue leads;
    private TaskType taskType;
    private String title;

    public Customer getCustomer() {
        return customer;
    }

    public FormDetailResponse getFormDetailResponse() {
        return formDetailResponse;
    }

    public KeyValue getLeads() {
        return leads;
    }

    public Place getPlace() {
        return place;
    }

    public TaskType getTaskType() {
        return taskType;
    }

    public String getTitle() {
        return title;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public void setFormDetailResponse(FormDetailResponse formDetailResponse) {
        this.formDetailResponse = formDetailResponse;
    }

    public void setLeads(KeyValue leads) {
        this.leads = leads;
    }

    public void setPlace(Place place) {
        this.place = place;
    }

    public void setTaskType(TaskType taskType) {
        this.taskType = taskType;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
