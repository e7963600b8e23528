/*
 * Extends GenericResponse with two AttendanceDetail entries, in and out, each settable and null
 * until set.
 */
package com.melromex.response;

public class AttendanceDetailResponse extends GenericResponse {
	private AttendanceDetail in;
	private AttendanceDetail out;

	public AttendanceDetail getIn() {
		return in;
	}

	public AttendanceDetail getOut() {
		return out;
	}

	public void setIn(AttendanceDetail in) {
		this.in = in;
	}

	public void setOut(AttendanceDetail out) {
		this.out = out;
	}

}
