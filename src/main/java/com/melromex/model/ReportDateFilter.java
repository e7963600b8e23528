package com.melromex.model;

/**
 * The date range of a report request, as formatted dates.
 */
public class ReportDateFilter {

    private String startDate;
    private String endDate;

    public ReportDateFilter(String startDate, String endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }
}
