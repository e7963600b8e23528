/*
 * Returns Tags items with an int count, a long total and an hm flag; data starts empty and getData
 * returns it without copying.
 */
package com.melromex.response;

import com.melromex.model.Tags;

import java.util.ArrayList;
import java.util.List;

public class TagResponse extends GenericResponse {
	private int count;
	private long total;
	private boolean hm;
	private	List<Tags> data = new ArrayList<Tags>();
	public int getCount() {
		return count;
	}
	public List<Tags> getData() {
		return data;
	}
	public long getTotal() {
		return total;
	}
	public boolean isHm() {
		return hm;
	}
	
}
