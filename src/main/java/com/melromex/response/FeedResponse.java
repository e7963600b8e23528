/*
 * Extends GenericResponse with Feed entries, an int total and count, and an hm flag. Every field
 * has a setter, so data starts as an empty list but setData can replace it, including with null.
 */
package com.melromex.response;

import com.melromex.model.Feed;

import java.util.ArrayList;
import java.util.List;

public class FeedResponse extends GenericResponse{
	private int total;
	private List<Feed> data = new ArrayList<>();
	private int count;
	private boolean hm;
	
	public int getCount(){
		return count;
	}
	public List<Feed> getData(){
		return data;
	}
	public int getTotal(){
		return total;
	}
	public boolean isHm(){
		return hm;
	}
	
	
	public void setCount(int count) {
		this.count = count;
	}
	public void setData(List<Feed> data) {
		this.data = data;
	}
	public void setHm(boolean hm) {
		this.hm = hm;
	}
	public void setTotal(int total) {
		this.total = total;
	}
	
}
