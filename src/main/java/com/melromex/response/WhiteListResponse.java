/*
 * Returns CallLogWhiteListApp entries with int count and total and an hm flag; data starts empty
 * and getData returns the live list.
 */
package com.melromex.response;

import java.util.ArrayList;
import java.util.List;

public class WhiteListResponse extends GenericResponse {
	private int count;
	private int total;
	private boolean hm;
	private	List<CallLogWhiteListApp> data = new ArrayList<CallLogWhiteListApp>();
	public int getCount() {
		return count;
	}
	public List<CallLogWhiteListApp> getData() {
		return data;
	}
	public int getTotal() {
		return total;
	}
	public boolean isHm() {
		return hm;
	}
}
