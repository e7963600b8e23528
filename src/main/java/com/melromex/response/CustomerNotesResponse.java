/*
 * Extends GenericResponse with CustomerNotes entries in a list that starts empty, plus an int
 * count, a long total and an hm flag.
 */
package com.melromex.response;

import com.melromex.model.CustomerNotes;

import java.util.ArrayList;
import java.util.List;

public class CustomerNotesResponse extends GenericResponse{
	private int count;
	private List<CustomerNotes> data = new ArrayList<>();
	private long total;
	private boolean hm;
	
	public int getCount(){
		return count;
	}
	public List<CustomerNotes> getData(){
		return data;
	}
	public long getTotal(){
		return total;
	}
	public boolean isHm(){
		return hm;
	}
}
