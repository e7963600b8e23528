/*
 * A title plus a list of UtilizationData items that starts empty, both read through getters.
 */
package com.melromex.response;

import java.util.ArrayList;
import java.util.List;

public class EmpUtilization {

	private String title;
	private List<UtilizationData> data = new ArrayList<>();
	
	
	public List<UtilizationData> getData() {
		return data;
	}
	public String getTitle(){
		return title;
	}
}
