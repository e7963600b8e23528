/*
 * Returns Tickets items with an int count, a long total and an hm flag; data starts empty and
 * getData returns the live list.
 */
package com.melromex.response;

import com.melromex.model.Tickets;

import java.util.ArrayList;
import java.util.List;

public class TicketResponse extends GenericResponse {
	private int count;
	private long total; 
	private boolean hm;
	private List<Tickets> data = new ArrayList<Tickets>();

	public int getCount() {
		return count;
	}

	public List<Tickets> getData() {
		return data;
	}
	public long getTotal() {
		return total;
	}
	public boolean isHm() {
		return hm;
	}

}
