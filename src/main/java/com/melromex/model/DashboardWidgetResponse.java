/*
 * Response model for one dashboard widget, carrying an id and a type alongside several payload
 * shapes: two string-keyed maps of chart data, an insights table, a list of utilization activities
 * and a list of tab data. Only getters exist. The maps and lists start empty, so their getters
 * return non-null containers on a fresh instance, while id, type and table stay null until the
 * fields are filled.
 */
package com.melromex.model;

import com.melromex.response.ChartData;
import com.melromex.response.ChartDataTab;
import com.melromex.response.EmpInsightsTable;
import com.melromex.response.EmpUtilization;
import com.melromex.response.GenericResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DashboardWidgetResponse extends GenericResponse {

    private String id;

    private String type;

    private Map<String, ChartData> chart = new HashMap<>();

    private Map<String, ChartDataTab> chartData = new HashMap<>();

    private EmpInsightsTable table;

    private List<EmpUtilization> activities = new ArrayList<>();

    private List<WidgetTabData> data = new ArrayList<>();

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
