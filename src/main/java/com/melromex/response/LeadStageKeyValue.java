/*
 * Pairs a list of KeyValue entries with a list of FormDetails; both start empty and are filled
 * through the references their getters return.
 */
package com.melromex.response;

import com.melromex.model.FormDetails;
import com.melromex.model.KeyValue;

import java.util.ArrayList;
import java.util.List;

public class LeadStageKeyValue {
    private List<KeyValue> data = new ArrayList<>();
    private List<FormDetails> details = new ArrayList<>();

    public List<KeyValue> getData() {
        return data;
    }

    public List<FormDetails> getDetails() {
        return details;
    }
}
