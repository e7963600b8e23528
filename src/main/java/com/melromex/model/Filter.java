/*
 * Filter selection kept two ways per category: lists of KeyValue pairs for form types, customers,
 * employees, places and leaves, and parallel lists of their ids as strings. It also holds a search
 * text and optional start and end dates as boxed Longs. The no-argument constructor keeps every
 * list empty and leaves the dates and search null; the full constructor replaces all of them with
 * the caller's arguments. Nothing keeps a KeyValue list and its id list in step, so callers must
 * update both.
 */
package com.melromex.model;

import java.util.ArrayList;
import java.util.List;

public class Filter {

    private String search;

    private List<KeyValue> formTypes = new ArrayList<>();

    private List<KeyValue> customers = new ArrayList<>();

    private List<KeyValue> employees = new ArrayList<>();

    private List<KeyValue> leaves = new ArrayList<>();

    private List<KeyValue> places = new ArrayList<>();

    private List<String> formTypesIds = new ArrayList<>();

    private List<String> customersIds = new ArrayList<>();

    private List<String> employeesIds = new ArrayList<>();

    private List<String> placesIds = new ArrayList<>();

    private List<String> leavesIds = new ArrayList<>();

    /**
     * Boxed so that null can mean no bound; unboxing a null into a long throws
     * NullPointerException.
     */
    private Long startDate;

    private Long endDate;

    /**
     * The arguments do not follow field order: places comes before startDate and endDate, the id
     * lists follow, and leaves and leavesIds come last. Each list is stored as given, so a null
     * argument replaces the empty default with null, and the caller's list is shared rather than
     * copied.
     */
    public Filter(String search, List<KeyValue> formTypes, List<KeyValue> customers, List<KeyValue> employees, List<KeyValue> places, Long startDate, Long endDate, List<String> formTypesIds, List<String> customersIds, List<String> employeesIds, List<String> placesIds, List<KeyValue> leaves, List<String> leavesIds) {
        this.search = search;
        this.formTypes = formTypes;
        this.customers = customers;
        this.employees = employees;
        this.places = places;
        this.startDate = startDate;
        this.endDate = endDate;
        this.formTypesIds = formTypesIds;
        this.customersIds = customersIds;
        this.employeesIds = employeesIds;
        this.placesIds = placesIds;
        this.leaves = leaves;
        this.leavesIds = leavesIds;
    }

    /**
     * Keeps the empty list initializers and leaves search and both dates null.
     */
    public Filter() {
    }

    public List<KeyValue> getCustomers() {
        return customers;
    }

    public List<String> getCustomersIds() {
        return customersIds;
    }

    public List<KeyValue> getEmployees() {
        return employees;
    }

    public List<String> getEmployeesIds() {
        return employeesIds;
    }

    public Long getEndDate() {
        return endDate;
    }

    public List<KeyValue> getFormTypes() {
        return formTypes;
    }

    public List<String> getFormTypesIds() {
        return formTypesIds;
    }

    public List<KeyValue> getLeaves() {
        return leaves;
    }

    public List<String> getLeavesIds() {
        return leavesIds;
    }

    public List<KeyValue> getPlaces() {
        return places;
    }

    public List<String> getPlacesIds() {
        return placesIds;
    }

    public String getSearch() {
        return search;
    }

    public Long getStartDate() {
        return startDate;
    }

    /**
     * Setters store the given list reference directly; passing null makes the matching getter
     * return null.
     */
    public void setCustomers(List<KeyValue> customers) {
        this.customers = customers;
    }

    public void setCustomersIds(List<String> customersIds) {
        this.customersIds = customersIds;
    }

    public void setEmployees(List<KeyValue> employees) {
        this.employees = employees;
    }

    public void setEmployeesIds(List<String> employeesIds) {
        this.employeesIds = employeesIds;
    }

    public void setEndDate(Long endDate) {
        this.endDate = endDate;
    }

    public void setFormTypes(List<KeyValue> formTypes) {
        this.formTypes = formTypes;
    }

    public void setFormTypesIds(List<String> formTypesIds) {
        this.formTypesIds = formTypesIds;
    }

    public void setLeaves(List<KeyValue> leaves) {
        this.leaves = leaves;
    }

    public void setLeavesIds(List<String> leavesIds) {
        this.leavesIds = leavesIds;
    }

    public void setPlaces(List<KeyValue> places) {
        this.places = places;
    }

    public void setPlacesIds(List<String> placesIds) {
        this.placesIds = placesIds;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public void setStartDate(Long startDate) {
        this.startDate = startDate;
    }
}
