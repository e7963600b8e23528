/*
 * Wraps a list of report rows that starts empty and has no setter.
 */
package com.melromex.model;

import java.util.ArrayList;
import java.util.List;

public class ReportRowList {

    private List<ReportRow> data = new ArrayList<>();

    public List<ReportRow> getData() {
        return data;
    }



}
