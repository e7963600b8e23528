/*
 * Holds one value in the slot that matches its kind: one image or a list of images, a key-value
 * pair or a list of them, a date range, a string, a list of strings, or a nested table map. Each
 * single-argument constructor fills only its own slot and leaves the others null, except
 * tableMapStore, which starts as an empty HashMap.
 */
package com.melromex.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Draft {
    private MulImageData mulImageData;
    private KeyValue keyValue;
    private List<KeyValue> keyValues;
    private FormDateRange dateRange;
    private String str;
    private List<String> values;
    private List<MulImageData> mulImageDataList;
    private Map<String, LinkedHashMap<String, List<FormDetails>>> tableMapStore = new HashMap<>();

    public Map<String, LinkedHashMap<String, List<FormDetails>>> getTableMapStore() {
        return tableMapStore;
    }

    public void setTableMapStore(Map<String, LinkedHashMap<String, List<FormDetails>>> tableMapStore) {
        this.tableMapStore = tableMapStore;
    }

    /**
     * Lazily creates and stores an empty list when values is null, so callers always get a list
     * they can add to, even after Draft(true).
     */
    public List<String> getValues() {
        if (values == null) values = new ArrayList<>();
        return values;
    }

    public void setValues(List<String> values) {
        this.values = values;
    }

    public List<MulImageData> getMulImageDataList() {
        return mulImageDataList;
    }

    public void setMulImageDataList(List<MulImageData> mulImageDataList) {
        this.mulImageDataList = mulImageDataList;
    }
public Draft(){
}
    public Draft(List<String> values) {
        this.values = values;
    }

    public FormDateRange getDateRange() {
        return dateRange;
    }

    public void setDateRange(FormDateRange dateRange) {
        this.dateRange = dateRange;
    }

    public KeyValue getKeyValue() {
        return keyValue;
    }

    public void setKeyValue(KeyValue keyValue) {
        this.keyValue = keyValue;
    }

    public List<KeyValue> getKeyValues() {
        return keyValues;
    }

    public void setKeyValues(List<KeyValue> keyValues) {
        this.keyValues = keyValues;
    }

    public MulImageData getMulImageData() {
        return mulImageData;
    }

    public void setMulImageData(MulImageData mulImageData) {
        this.mulImageData = mulImageData;
    }

    public String getStr() {
        return str;
    }

    public void setStr(String str) {
        this.str = str;
    }

    /**
     * With true, every slot except keyValues is set to null, including tableMapStore, so
     * getTableMapStore then returns null; with false, the object matches new Draft().
     */
    public Draft(boolean isClear) {
        if (isClear) {
            setStr(null);
            setDateRange(null);
            setMulImageData(null);
            setValues(null);
            setMulImageDataList(null);
            setKeyValue(null);
            setTableMapStore(null);
        }
    }

    public Draft(MulImageData mulImageData) {
        this.mulImageData = mulImageData;
    }

    public Draft(KeyValue keyValue) {
        this.keyValue = keyValue;
    }

    public Draft(String str) {
        this.str = str;
    }

    public Draft(FormDateRange dateRange) {
        this.dateRange = dateRange;
    }

    public Draft(Map<String, LinkedHashMap<String, List<FormDetails>>> tableMapStore) {
        this.tableMapStore = tableMapStore;
    }

    /**
     * The boolean is not read. It exists because List<KeyValue> and List<String> erase to the same
     * type, so this constructor and Draft(List) could not both take a single List.
     */
    public Draft(boolean isList, List<KeyValue> keyValues) {
        this.keyValues = keyValues;
    }

    /**
     * The trailing boolean, for the same reason, keeps this constructor distinct from the other
     * List constructors after type erasure.
     */
    public Draft(List<MulImageData> mulImageDataList, boolean isImageData) {
        this.mulImageDataList = mulImageDataList;
    }

}
