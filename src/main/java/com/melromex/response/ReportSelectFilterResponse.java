/*
 * Holds report filter options as nested ReportSelectFilter lists; getData returns the live outer
 * list, which starts empty.
 */
package com.melromex.response;

import com.melromex.model.ReportSelectFilter;

import java.util.ArrayList;
import java.util.List;

public class ReportSelectFilterResponse extends GenericResponse {
	private List<List<ReportSelectFilter>> data = new ArrayList<List<ReportSelectFilter>>();

	public List<List<ReportSelectFilter>> getData() {
		return data;
	}
	
	
}
