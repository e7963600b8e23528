/*
 * Extends GenericResponse with a list of ContactResponse entries, a number, a continuePopup flag
 * and a callMsg string.
 */
package com.melromex.response;

import java.util.ArrayList;
import java.util.List;

public class CallInitiateResponse extends GenericResponse{
	/**
	 * contact starts as an empty list, and setContact can replace it, including with null. number
	 * is the only other settable field.
	 */
	private List<ContactResponse> contact = new ArrayList<>();
	private String number;
	private boolean continuePopup;
	private String callMsg;
	
	public String getCallMsg(){
		return callMsg;
	}
	public List<ContactResponse> getContact(){
		return contact;
	}
	public String getNumber(){
		return number;
	}
	public boolean isContinuePopup(){
		return continuePopup;
	}
	
	public void setContact(List<ContactResponse> contact){
		this.contact = contact;
	}
	public void setNumber(String number){
		this.number = number;
	}
}
