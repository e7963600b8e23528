/*
 * Returns TypeOrder items with an int count, a long total and an hm flag; data starts empty and
 * getData returns it uncopied.
 */
package com.melromex.response;

import com.melromex.model.TypeOrder;

import java.util.ArrayList;
import java.util.List;

public class TypeOrderResponse extends GenericResponse {
	private int count;
	private long total;
	private boolean hm;
	private	List<TypeOrder> data = new ArrayList<TypeOrder>();
	public int getCount() {
		return count;
	}
	public List<TypeOrder> getData() {
		return data;
	}
	public long getTotal() {
		return total;
	}
	public boolean isHm() {
		return hm;
	}
	
}
