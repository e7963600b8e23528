/*
 * Returns TaskList rows with an int count, a long total and an hm flag; data starts empty and
 * getData returns the live list.
 */
package com.melromex.response;

import com.melromex.model.TaskList;

import java.util.ArrayList;
import java.util.List;

public class TaskListResponse extends GenericResponse {
	private int count;
	private long total;
	private boolean hm;

	private List<TaskList> data = new ArrayList<TaskList>();

	public int getCount() {
		return count;
	}

	public List<TaskList> getData() {
		return data;
	}
	public long getTotal() {
		return total;
	}
	public boolean isHm() {
		return hm;
	}
}
