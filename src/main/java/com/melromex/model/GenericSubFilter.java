/*
 * Holds one filter's settings: name, type and search strings, a URL, four boolean flags, several
 * KeyValue lists and single values, and a DateRangeLong.
 */
package com.melromex.model;

import java.util.List;

public class GenericSubFilter {
    private List<KeyValue> additionalList;
    private boolean avl;
    private boolean dList;
    private DateRangeLong dateRangeLong;
    private boolean list;
    private List<KeyValue> multipleData;
    private String name;
    /**
     * operation is a list of KeyValue, while operationS below holds a single string; likewise
     * multipleData is a list beside the single KeyValue valueS.
     */
    private List<KeyValue> operation;
    private String operationS;
    private String searchType;
    private boolean sort;
    private String stSort;
    private String type;
    private String url;
    private KeyValue valueS;
    private String valueType;

    public List<KeyValue> getAdditionalList() {
        return additionalList;
    }

    public DateRangeLong getDateRangeLong() {
        return dateRangeLong;
    }

    public List<KeyValue> getMultipleData() {
        return multipleData;
    }

    public String getName() {
        return name;
    }

    public List<KeyValue> getOperation() {
        return operation;
    }

    public String getOperationS() {
        return operationS;
    }

    public String getSearchType() {
        return searchType;
    }

    public String getStSort() {
        return stSort;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public KeyValue getValueS() {
        return valueS;
    }

    public String getValueType() {
        return valueType;
    }

    public boolean isAvl() {
        return avl;
    }

    public boolean isList() {
        return list;
    }

    public boolean isSort() {
        return sort;
    }

    /**
     * Reads the dList flag; the getter name follows the field name as written.
     */
    public boolean isdList() {
        return dList;
    }

    /**
     * These four setters are the only way to change this object once created, so dateRangeLong,
     * multipleData, operationS and valueS are its mutable parts. The other twelve fields are only
     * read.
     */
    public void setDateRangeLong(DateRangeLong dateRangeLong) {
        this.dateRangeLong = dateRangeLong;
    }

    public void setMultipleData(List<KeyValue> multipleData) {
        this.multipleData = multipleData;
    }

    public void setOperationS(String operationS) {
        this.operationS = operationS;
    }

    public void setValueS(KeyValue valueS) {
        this.valueS = valueS;
    }
}
