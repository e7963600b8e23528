/*
 * Extends GenericResponse with BroadcastDetail entries in a list that starts empty, plus a long
 * total, an int count and an hm flag, all getter-only.
 */
package com.melromex.response;

import com.melromex.model.BroadcastDetail;

import java.util.ArrayList;
import java.util.List;

public class BroadCastDetailResponse extends GenericResponse{
	private long total;
	private List<BroadcastDetail> data = new ArrayList<>();
	private int count;
	private boolean hm;
	
	public int getCount(){
		return count;
	}
	public List<BroadcastDetail> getData(){
		return data;
	}
	public long getTotal(){
		return total;
	}
	public boolean isHm(){
		return hm;
	}
}
