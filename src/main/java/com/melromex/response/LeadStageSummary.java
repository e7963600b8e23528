/*
 * Holds LeadStageSummaryData rows alongside a list of KeyValue actions; both lists start empty.
 */
package com.melromex.response;

import com.melromex.model.KeyValue;

import java.util.ArrayList;
import java.util.List;

public class LeadStageSummary {
    private List<LeadStageSummaryData> data = new ArrayList<>();
    private List<KeyValue> action = new ArrayList<>();

    public List<KeyValue> getAction() {
        return action;
    }

    public List<LeadStageSummaryData> getData() {
        return data;
    }
}
