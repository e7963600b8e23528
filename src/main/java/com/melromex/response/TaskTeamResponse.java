/*
 * Returns Task items with an int count and an hm flag but, unlike the other list responses here,
 * no total field.
 */
package com.melromex.response;

import com.melromex.model.Task;

import java.util.ArrayList;
import java.util.List;

public class TaskTeamResponse extends GenericResponse {
	private int count;
	private boolean hm;
	private List<Task> data = new ArrayList<Task>();

	public int getCount() {
		return count;
	}

	public List<Task> getData() {
		return data;
	}

	public boolean isHm() {
		return hm;
	}

}
