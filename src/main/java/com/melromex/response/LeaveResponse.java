/*
 * Returns LeaveList entries with an int count and a long total, on top of the status fields. The
 * list starts empty and is filled through the reference getData returns.
 */
package com.melromex.response;

import com.melromex.model.LeaveList;

import java.util.ArrayList;
import java.util.List;

public class LeaveResponse extends GenericResponse {
    private List<LeaveList> data=new ArrayList<>();
    private boolean hm;
    private int count;
    private long total;

    public int getCount() {
        return count;
    }

    public List<LeaveList> getData() {
        return data;
    }

    public long getTotal() {
        return total;
    }

    public boolean isHm() {
        return hm;
    }
}
