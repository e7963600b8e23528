/*
 * Column header with a title string and a type string, both getter-only.
 */
package com.melromex.response;

public class EmpInsightHeader {

	private String title;
	private String type;

	public String getTitle() {
		return title;
	}

	public String getType() {
		return type;
	}

}
