/*
 * Returns LeaveDetail objects together with separate header and footer string lists, on top of the
 * status fields. All three lists start empty and change only through the references their getters
 * return.
 */
package com.melromex.response;

import com.melromex.model.LeaveDetail;

import java.util.ArrayList;
import java.util.List;

public class LeaveDetailResponse extends GenericResponse {
    private List<LeaveDetail> objectList = new ArrayList<>();
    private List<String> headers = new ArrayList<>();
    private List<String> footers = new ArrayList<>();

    public List<String> getFooters() {
        return footers;
    }

    public List<String> getHeaders() {
        return headers;
    }

    public List<LeaveDetail> getObjectList() {
        return objectList;
    }
}
