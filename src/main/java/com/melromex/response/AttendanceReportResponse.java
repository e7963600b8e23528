/*
 * Extends GenericResponse with AttendanceReport entries in a list that starts empty, plus a long
 * total, an int count and an hm flag, all read through getters only.
 */
package com.melromex.response;

import com.melromex.model.AttendanceReport;

import java.util.ArrayList;
import java.util.List;

public class AttendanceReportResponse extends GenericResponse{
	private long total;
	private List<AttendanceReport> data = new ArrayList<>();
	private int count;
	private boolean hm;
	
	public int getCount(){
		return count;
	}
	public List<AttendanceReport> getData(){
		return data;
	}
	public long getTotal(){
		return total;
	}
	public boolean isHm(){
		return hm;
	}
}
