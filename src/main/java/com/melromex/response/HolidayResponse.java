/*
 * Returns two ordered maps from string keys to string lists, plus start and end date strings, on
 * top of the GenericResponse status fields.
 */
package com.melromex.response;

import java.util.LinkedHashMap;
import java.util.List;

public class HolidayResponse extends GenericResponse {
    /**
     * LinkedHashMap keeps insertion order, so code iterating data or birthday sees entries in the
     * order they were put.
     */
    private LinkedHashMap<String, List<String>> data = new LinkedHashMap<>(); // Holidays
    private LinkedHashMap<String, List<String>> birthday = new LinkedHashMap<>();
    private String startDate, endDate;

    public LinkedHashMap<String, List<String>> getBirthday() {
        return birthday;
    }

    public LinkedHashMap<String, List<String>> getData() {
        return data;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getStartDate() {
        return startDate;
    }
}
