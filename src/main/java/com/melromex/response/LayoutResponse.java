/*
 * Returns a list of Layout items with layout, total and count ints, a Form and a list of
 * GenericFilter columns, on top of the status fields.
 */
package com.melromex.response;

import com.melromex.model.GenericFilter;
import com.melromex.model.Layout;

import java.util.ArrayList;
import java.util.List;

public class LayoutResponse extends GenericResponse{
    private List<Layout> data=new ArrayList<>();
    private int layout, total;
    /**
     * A boxed Boolean, so null is a third state besides true and false, and callers that unbox
     * getShowDetail must check for null first.
     */
    private Boolean showDetail;
    private Form form;
    private List<GenericFilter> feColumns;
    private boolean hm;
    private int count;

    public int getCount() {
        return count;
    }

    public List<Layout> getData() {
        return data;
    }

    public List<GenericFilter> getFeColumns() {
        return feColumns;
    }

    public Form getForm() {
        return form;
    }

    public int getLayout() {
        return layout;
    }

    public Boolean getShowDetail() {
        return showDetail;
    }

    public int getTotal() {
        return total;
    }

    public boolean isHm() {
        return hm;
    }
}
