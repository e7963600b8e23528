/*
 * Returns TaskType items with int count and total and an hm flag; setData replaces the list
 * reference outright, so passing null makes getData return null.
 */
package com.melromex.response;

import com.melromex.model.TaskType;

import java.util.ArrayList;
import java.util.List;

public class TaskTypeResponse extends GenericResponse {
	private int count;
	private int total;
	private boolean hm;
	private	List<TaskType> data = new ArrayList<TaskType>();
	public int getCount() {
		return count;
	}
	public List<TaskType> getData() {
		return data;
	}
	public int getTotal() {
		return total;
	}
	public boolean isHm() {
		return hm;
	}
	public void setData(List<TaskType> data) {
		this.data = data;
	}
}
