/*
 * Returns Place entries with int total and count and a flag, on top of the status fields; every
 * field here has both a getter and a setter.
 */
package com.melromex.response;

import com.melromex.model.Place;

import java.util.ArrayList;
import java.util.List;

public class PlaceListResponse extends GenericResponse {
    private boolean hm;
    private int total;
    private int count;
    private List<Place> data=new ArrayList<>();

    public int getCount() {
        return count;
    }

    public List<Place> getData() {
        return data;
    }

    public int getTotal() {
        return total;
    }

    public boolean isHm() {
        return hm;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Replaces the list wholesale, so a null argument makes getData return null.
     */
    public void setData(List<Place> data) {
        this.data = data;
    }

    public void setHm(boolean hm) {
        this.hm = hm;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
