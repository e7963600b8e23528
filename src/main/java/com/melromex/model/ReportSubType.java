/*
 * One report sub-type with a key, name, description, its filters, extra filters and extra fields.
 */
package com.melromex.model;

import java.util.ArrayList;
import java.util.List;

public class ReportSubType {

    private String key;
    private String name;
    private List<ReportFilters> filter = new ArrayList<>();
    private List<ReportFilters> additionalFilter;
    private List<KeyValue> additionalField;
    private String desc;

    public ReportSubType(List<ReportFilters> filter, String key, String name) {
        this.filter = filter;
        this.key = key;
        this.name = name;
    }

    public List<KeyValue> getAdditionalField() {
        return additionalField;
    }

    public List<ReportFilters> getAdditionalFilter() {
        return additionalFilter;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Replaces a null list with a new empty one and keeps it. Callers can then iterate or add
     * without a null check, even when the constructor was given null.
     */
    public List<ReportFilters> getFilter() {
        if (filter == null) {
            filter = new ArrayList<>();
        }
        return filter;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
