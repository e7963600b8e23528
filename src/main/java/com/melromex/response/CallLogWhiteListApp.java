/*
 * Read-only entry with three strings: number, created and thumb.
 */
package com.melromex.response;

public class CallLogWhiteListApp {

	private String number;
	private String created;
	private String thumb;

	public String getCreated() {
		return created;
	}

	public String getNumber() {
		return number;
	}

	public String getThumb() {
		return thumb;
	}

}
