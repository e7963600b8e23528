/*
 * Extends GenericResponse with CallLogListApp rows in a list that starts empty, plus an int total,
 * an int count and an hm flag.
 */
package com.melromex.response;

import java.util.ArrayList;
import java.util.List;

public class CallLogsResponse extends GenericResponse {
	private int total;
	private List<CallLogListApp> data = new ArrayList<>();
	private int count;
	private boolean hm;
	
	public int getCount(){
		return count;
	}
	public List<CallLogListApp> getData(){
		return data;
	}
	public int getTotal(){
		return total;
	}
	public boolean isHm(){
		return hm;
	}
}
