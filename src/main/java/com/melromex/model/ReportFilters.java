/*
 * Immutable description of one report filter: a dimension, key, name and url, with the allowed
 * operations and statuses as key-value lists.
 */
package com.melromex.model;

import java.util.ArrayList;
import java.util.List;

public class ReportFilters {

    private String dimension;
    private String key;
    private String name;
    private List<KeyValue> operation = new ArrayList<>();
    private String url;
    private List<KeyValue> status = new ArrayList<>();

    /**
     * Every field is taken from the arguments, so the constructor always replaces the empty lists
     * set at declaration. A null operation or status argument comes back as null from its getter.
     */
    public ReportFilters(String dimension, String key, String name, List<KeyValue> operation, String url, List<KeyValue> status) {
        super();
        this.dimension = dimension;
        this.key = key;
        this.name = name;
        this.operation = operation;
        this.url = url;
        this.status = status;
    }

    public String getDimension() {
        return dimension;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public List<KeyValue> getOperation() {
        return operation;
    }

    public List<KeyValue> getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
    }
}
