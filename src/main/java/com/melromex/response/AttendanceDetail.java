/*
 * Read-only record of one attendance entry: address, image and time strings, a string-to-string
 * map that starts empty, and boxed coordinates that stay null when absent.
 */
package com.melromex.response;

import java.util.HashMap;
import java.util.Map;

public class AttendanceDetail {

	private String address;
	private String image;
	private Map<String, String> keyValue = new HashMap<>();
	private Double lat;
	private Double lng;
	private String time;

	public String getAddress() {
		return address;
	}

	public String getImage() {
		return image;
	}

	public Map<String, String> getKeyValue() {
		return keyValue;
	}

	public Double getLat() {
		return lat;
	}

	public Double getLng() {
		return lng;
	}

	public String getTime() {
		return time;
	}

}
