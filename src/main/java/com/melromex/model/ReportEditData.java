/*
 * Immutable record pairing a condition's key and name with a filter's key, name and dimension.
 */
package com.melromex.model;

public class ReportEditData {

    private String conditionKey;
    private String conditionName;
    private String filterDimension;
    private String filterKey;
    private String filterName;

    /**
     * Argument order differs from field order: filterKey and filterName come before
     * filterDimension, which is last, so a call such as new ReportEditData(ck, cn, fk, fn, dim)
     * must keep that sequence.
     */
    public ReportEditData(String conditionKey, String conditionName, String filterKey, String filterName, String filterDimension) {
        this.filterKey = filterKey;
        this.conditionKey = conditionKey;
        this.conditionName = conditionName;
        this.filterDimension = filterDimension;
        this.filterName = filterName;
    }

    public String getConditionKey() {
        return conditionKey;
    }

    public String getConditionName() {
        return conditionName;
    }

    public String getFilterDimension() {
        return filterDimension;
    }

    public String getFilterKey() {
        return filterKey;
    }

    public String getFilterName() {
        return filterName;
    }

}
