/*
 * Extends GenericResponse with KeyValue entries in a list that starts empty, an int total and
 * count, an hm flag and an update flag. update is the only settable field.
 */
package com.melromex.response;

import com.melromex.model.KeyValue;

import java.util.ArrayList;
import java.util.List;

public class ExpenseGroupResponse extends GenericResponse{
	private int total;
	private List<KeyValue> data = new ArrayList<>();
	private int count;
	private boolean hm;
	private boolean update;
	
	public int getCount(){
		return count;
	}
	public List<KeyValue> getData(){
		return data;
	}
	public int getTotal(){
		return total;
	}
	public boolean isHm(){
		return hm;
	}
	
	public boolean isUpdate() {
		return update;
	}
	public void setUpdate(boolean update) {
		this.update = update;
	}
	
	
}
