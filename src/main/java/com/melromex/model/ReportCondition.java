/*
 * Describes one report condition: a dimension key and display name, an operation, and a list of
 * chosen values. The value list starts empty so callers can append to what getValue returns, but
 * setValue may replace it with null. selectedFilters has no setter here and stays null unless
 * assigned from outside.
 */
package com.melromex.model;

import java.util.ArrayList;
import java.util.List;

public class ReportCondition {

    private String dimension;
    private String operation;
    private List<String> value = new ArrayList<>();
    private String dimensionName;
    private List<ReportSelectFilter> selectedFilters;

    public String getDimension() {
        return dimension;
    }

    public String getDimensionName() {
        return dimensionName;
    }

    public String getOperation() {
        return operation;
    }

    public List<ReportSelectFilter> getSelectedFilters() {
        return selectedFilters;
    }

    public List<String> getValue() {
        return value;
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    public void setDimensionName(String dimensionName) {
        this.dimensionName = dimensionName;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public void setValue(List<String> value) {
        this.value = value;
    }


}
