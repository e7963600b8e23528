/*
 * Extends GenericResponse with BroadcastList entries in a list that starts empty, plus a long
 * total, an int count and an hm flag, all getter-only.
 */
package com.melromex.response;

import com.melromex.model.BroadcastList;

import java.util.ArrayList;
import java.util.List;

public class BroadcastListResponse extends GenericResponse{
	private long total;
	private List<BroadcastList> data = new ArrayList<>();
	private int count;
	private boolean hm;
	
	public int getCount(){
		return count;
	}
	public List<BroadcastList> getData(){
		return data;
	}
	public long getTotal(){
		return total;
	}
	public boolean isHm(){
		return hm;
	}
}
