/*
 * Extends GenericResponse with one list of strings that starts empty and has a getter only.
 */
package com.melromex.response;

import java.util.ArrayList;
import java.util.List;

public class CurrencyResponse extends GenericResponse {
	
	private List<String> data = new ArrayList<>();

	public List<String> getData() {
		return data;
	}

	
}
