/*
 * Extends GenericResponse with ExpenseList rows in a list that starts empty, plus an int total, an
 * int count and an hm flag.
 */
package com.melromex.response;

import com.melromex.model.ExpenseList;

import java.util.ArrayList;
import java.util.List;

public class ExpenseListResponse extends GenericResponse{
	private int total;
	private List<ExpenseList> data = new ArrayList<>();
	private int count;
	private boolean hm;
	
	public int getCount(){
		return count;
	}
	public List<ExpenseList> getData(){
		return data;
	}
	public int getTotal(){
		return total;
	}
	public boolean isHm(){
		return hm;
	}
}
