/*
 * Wraps a list of KeyValue entries with a long total, an int count, a pagination flag and a Form,
 * on top of the status fields. Only pagination has a setter; the list starts empty and is changed
 * through the reference that getData returns.
 */
package com.melromex.response;

import com.melromex.model.KeyValue;

import java.util.ArrayList;
import java.util.List;

public class KeyValueResponse extends GenericResponse {
    private List<KeyValue> data = new ArrayList<>();
    private long total;
    private int count;
    private boolean hm;
    private boolean pagination;
    private Form form;

    public int getCount() {
        return count;
    }

    public List<KeyValue> getData() {
        return data;
    }

    public Form getForm() {
        return form;
    }

    public long getTotal() {
        return total;
    }

    public boolean isHm() {
        return hm;
    }

    public boolean isPagination() {
        return pagination;
    }

    public void setPagination(boolean pagination) {
        this.pagination = pagination;
    }
}
