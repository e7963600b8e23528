/*
 * Plain holder for five strings: param, apiType, apiUrl, edit and lable. Each has a getter and a
 * setter with no checks, so a field stays null until it is set and stores any value as given,
 * including null or empty.
 */
package com.melromex.response;

public class Actions{
	private String param;
	private String apiType;
	private String apiUrl;
	private String edit;
	private String lable;
	
	public String getApiType(){
		return apiType;
	}
	public String getApiUrl(){
		return apiUrl;
	}
	public String getEdit(){
		return edit;
	}
	public String getLable(){
		return lable;
	}
	public String getParam(){
		return param;
	}
	
	public void setApiType(String apiType){
		this.apiType = apiType;
	}
	public void setApiUrl(String apiUrl){
		this.apiUrl = apiUrl;
	}
	public void setEdit(String edit){
		this.edit = edit;
	}
	public void setLable(String lable){
		this.lable = lable;
	}
	public void setParam(String param){
		this.param = param;
	}
	
}
