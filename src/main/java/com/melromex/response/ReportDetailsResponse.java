/*
 * Holds report detail data: a title, an edit flag, column names and a table of ReportRowList rows.
 */
package com.melromex.response;

import com.melromex.model.ReportRowList;

import java.util.ArrayList;
import java.util.List;

public class ReportDetailsResponse extends GenericResponse {
	private String title;
	private boolean edit;
	private List<String> columns = new ArrayList<String>();
	/**
	 * Each inner list is one row; getRows returns this live list, not a copy.
	 */
	private List<List<ReportRowList>> rows = new ArrayList<List<ReportRowList>>();
	public List<String> getColumns() {
		return columns;
	}
	public List<List<ReportRowList>> getRows() {
		return rows;
	}
	public String getTitle() {
		return title;
	}
	public boolean isEdit() {
		return edit;
	}

}
