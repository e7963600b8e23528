/*
 * Wraps one ReportCreate entity in a GenericResponse; the entity field starts null.
 */
package com.melromex.response;

import com.melromex.request.ReportCreate;

public class ReportGetResponse extends GenericResponse {
	private ReportCreate	 entity;

	public ReportCreate getEntity() {
		return entity;
	}
	
}
