/*
 * Key and value strings for one tab plus a filter flag and a GenericFilter list. The list starts
 * null, and only filter and filterMap have setters.
 */
package com.melromex.response;

import com.melromex.model.GenericFilter;

import java.util.List;

public class DetailTabs {

	private boolean filter;
	private String key;
	private String value;
	private List<GenericFilter> filterMap;

	public List<GenericFilter> getFilterMap(){
		return filterMap;
	}
	public  String getKey(){
		return key;
	}
	public String getValue() {
		return value;
	}
	public boolean isFilter() {
		return filter;
	}
	public void setFilter(boolean filter){
		this.filter = filter;
	}
	public void setFilterMap(List<GenericFilter> filterMap){
		this.filterMap = filterMap;
	}
	

}
