/*
 * Returns a list of com.melromex.model.Manpower records, not the Manpower class in this package,
 * with int total and count, a long time, a flag and a summary.
 */
package com.melromex.response;

import com.melromex.model.SummaryResponse;

import java.util.ArrayList;
import java.util.List;

public class ManpowerResponse extends GenericResponse {
    private int total, count;
    private long time;
    private boolean hm;
    private List<com.melromex.model.Manpower> data = new ArrayList<>();
    /**
     * Unlike the other object fields in these responses, summary starts as a new SummaryResponse,
     * so getSummary does not return null within this class.
     */
    private SummaryResponse summary = new SummaryResponse();

    public int getCount() {
        return count;
    }

    public List<com.melromex.model.Manpower> getData() {
        return data;
    }

    public SummaryResponse getSummary() {
        return summary;
    }

    public long getTime() {
        return time;
    }

    public int getTotal() {
        return total;
    }

    public boolean isHm() {
        return hm;
    }
}
