/*
 * Extends GenericResponse with EmployeeListResponse rows in a list that starts empty, plus an int
 * total, an int count and an hm flag.
 */
package com.melromex.response;

import com.melromex.model.EmployeeListResponse;

import java.util.ArrayList;
import java.util.List;

public class EmployeeListV2Response extends GenericResponse{
	private int total;
	private List<EmployeeListResponse> data = new ArrayList<>();
	private int count;
	private boolean hm;
	
	public int getCount(){
		return count;
	}
	public List<EmployeeListResponse> getData(){
		return data;
	}
	public int getTotal(){
		return total;
	}
	public boolean isHm(){
		return hm;
	}
}
