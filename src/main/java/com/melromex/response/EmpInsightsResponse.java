/*
 * Extends GenericResponse with insight data: named ChartData series, a list of EmpUtilization
 * activities, named ChartDataTab values, a chart colour string and a table that starts null.
 */
package com.melromex.response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmpInsightsResponse extends GenericResponse {
	/**
	 * The three collections are final. They can never be swapped for other objects, only changed
	 * in place through the references the getters return.
	 */
	private final Map<String, ChartData> chart = new HashMap<>();
	private final List<EmpUtilization> activities = new ArrayList<>();
	private final Map<String, ChartDataTab> data = new HashMap<>();
	private String chartColor;
	private EmpInsightsTable table;

	public List<EmpUtilization> getActivities() {
		return activities;
	}

	public Map<String, ChartData> getChart() {
		return chart;
	}

	public String getChartColor() {
		return chartColor;
	}

	public Map<String, ChartDataTab> getData() {
		return data;
	}

	public EmpInsightsTable getTable() {
		return table;
	}
}
