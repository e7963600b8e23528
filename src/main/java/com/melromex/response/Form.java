/*
 * Form definition made of a FormDetails list that starts empty plus apiUrl and param strings.
 * Every setter stores its value as given, so setFormField can replace the list with null.
 */
package com.melromex.response;

import com.melromex.model.FormDetails;

import java.util.ArrayList;
import java.util.List;

public class Form{
	
	private List<FormDetails> formField = new ArrayList<FormDetails>();
	private String apiUrl;
	private String param;
	
	public String getApiUrl(){
		return apiUrl;
	}
	public List<FormDetails> getFormField(){
		return formField;
	}
	public String getParam(){
		return param;
	}
	
	public void setApiUrl(String apiUrl){
		this.apiUrl = apiUrl;
	}
	public void setFormField(List<FormDetails> formField){
		this.formField = formField;
	}
	public void setParam(String param){
		this.param = param;
	}
	
}
