/*
 * Returns a list of Loc points with a HistoryBottomTab, a long total, an int count, a flag and
 * bottom-bar items, on top of the status fields.
 */
package com.melromex.response;

import com.melromex.model.HistoryBottomBar;
import com.melromex.model.HistoryBottomTab;
import com.melromex.model.Loc;

import java.util.ArrayList;
import java.util.List;

public class LocationResponse extends GenericResponse {
    private List<Loc> data = new ArrayList<>();
    private HistoryBottomTab bottomTab;
    private long total;
    private int count;
    private boolean hm;
    /**
     * A nested list: the outer list starts empty, and each of its elements is itself a list of
     * HistoryBottomBar items.
     */
    private List<List<HistoryBottomBar>> bottomBar = new ArrayList<>();
    /**
     * A boxed Boolean, so getEstimateRoute can return null as well as true or false.
     */
    private Boolean estimateRoute;

    public List<List<HistoryBottomBar>> getBottomBar() {
        return bottomBar;
    }

    public HistoryBottomTab getBottomTab() {
        return bottomTab;
    }

    public int getCount() {
        return count;
    }

    public List<Loc> getData() {
        return data;
    }

    public Boolean getEstimateRoute() {
        return estimateRoute;
    }

    public long getTotal() {
        return total;
    }

    public boolean isHm() {
        return hm;
    }
}
