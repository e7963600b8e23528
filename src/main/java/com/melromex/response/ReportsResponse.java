/*
 * Returns a list of Reports with int count and total fields and an hm flag; data starts empty and
 * getData returns it uncopied.
 */
package com.melromex.response;

import com.melromex.model.Reports;

import java.util.ArrayList;
import java.util.List;

public class ReportsResponse extends GenericResponse {
	private int count;
	private int total;
	private boolean hm;
	private	List<Reports> data = new ArrayList<Reports>();
	public int getCount() {
		return count;
	}
	public List<Reports> getData() {
		return data;
	}
	public int getTotal() {
		return total;
	}
	public boolean isHm() {
		return hm;
	}
}
