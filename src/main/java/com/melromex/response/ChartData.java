package com.melromex.response;

import java.util.ArrayList;
import java.util.List;

/**
 * Chart series holder with a Float values list and a String xAxis list, both starting empty, and a
 * single unit string.
 */
public class ChartData {

	private List<Float> values = new ArrayList<>();
	private List<String> xAxis = new ArrayList<>();
	private String unit;
	
	public String getUnit(){
		return unit;
	}
	public  List<Float> getValues(){
		return values;
	}
	public List<String> getxAxis(){
		return xAxis;
	}

}
