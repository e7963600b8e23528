/*
 * Holds the content of one dashboard widget, namely its heading, date filter, table, type and id,
 * tab entries, two string-keyed chart maps and a list of utilization activities, all read through
 * getters. Collection fields start as empty containers, so reads return empty results rather than
 * null when nothing was filled in. The plain object fields have no initializer and read null until
 * populated.
 */
package com.melromex.model;

import com.melromex.response.ChartData;
import com.melromex.response.ChartDataTab;
import com.melromex.response.EmpInsightsTable;
import com.melromex.response.EmpUtilization;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WidgetData {

    private String heading;
    private DateFilter dateFilter;
    private EmpInsightsTable table;
    private String type, id;
    private List<WidgetTabData> data = new ArrayList<>();
    /**
     * chart and chartData are separate maps with different value types, ChartData and
     * ChartDataTab, so a key present in one says nothing about the other.
     */
    private Map<String, ChartData> chart = new HashMap<>();
    private Map<String, ChartDataTab> chartData = new HashMap<>();
    private List<EmpUtilization> activities=new ArrayList<>();


    public List<EmpUtilization> getActivities() {
        return activities;
    }

    public Map<String, ChartData> getChart() {
        return chart;
    }

    public Map<String, ChartDataTab> getChartData() {
        return chartData;
    }

    public List<WidgetTabData> getData() {
        return data;
    }

    public DateFilter getDateFilter() {
        return dateFilter;
    }

    public String getHeading() {
        return heading;
    }

    public String getId() {
        return id;
    }

    public EmpInsightsTable getTable() {
        return table;
    }

    public String getType() {
        return type;
    }
}
