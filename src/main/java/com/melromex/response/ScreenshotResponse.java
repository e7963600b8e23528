/*
 * Returns ScreenshotItem entries with an int count, a long total and an hm flag; data starts empty
 * and getData returns the live list.
 */
package com.melromex.response;

import java.util.ArrayList;
import java.util.List;

public class ScreenshotResponse extends GenericResponse {
	private int count;
	private long total;
	private boolean hm;
	private List<ScreenshotItem> data = new ArrayList<ScreenshotItem>();
	public int getCount() {
		return count;
	}
	public List<ScreenshotItem> getData() {
		return data;
	}
	public long getTotal() {
		return total;
	}
	public boolean isHm() {
		return hm;
	}
	
	
}
