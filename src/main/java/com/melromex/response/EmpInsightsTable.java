/*
 * Table made of a header list and rows held as lists of strings. Both outer lists start empty and
 * have getters only.
 */
package com.melromex.response;

import java.util.ArrayList;
import java.util.List;

public class EmpInsightsTable {

	private List<EmpInsightHeader> headers = new ArrayList<>();
	private List<List<String>> dataReport = new ArrayList<>();

	public List<List<String>> getDataReport() {
		return dataReport;
	}

	public List<EmpInsightHeader> getHeaders() {
		return headers;
	}

}
