/*
 * Returns a LeadStageSummary, null by default, and a list of LeadStageKeyValue groups, empty by
 * default, on top of the status fields.
 */
package com.melromex.response;

import java.util.ArrayList;
import java.util.List;

public class LeadStageResponse extends GenericResponse {
    private LeadStageSummary summary;
    private List<LeadStageKeyValue> data = new ArrayList<>();
    private boolean hm;

    public List<LeadStageKeyValue> getData() {
        return data;
    }

    public LeadStageSummary getSummary() {
        return summary;
    }

    public boolean isHm() {
        return hm;
    }
}
