/*
 * Bundles report configuration choices: ReportConfig types, hour strings, a frequency map,
 * ReportSubType entries and per-key KeyValue lists. Every getter returns the field itself, so
 * callers populate these collections in place.
 */
package com.melromex.response;

import com.melromex.model.KeyValue;
import com.melromex.model.ReportConfig;
import com.melromex.model.ReportSubType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReportsConfigResponse extends GenericResponse {
	private List<ReportConfig> type = new ArrayList<ReportConfig>();
	private	List<String> hours = new ArrayList<String>();
	private Map<String, String> frequency = new HashMap<String, String>();
	private List<ReportSubType> subType = new ArrayList<ReportSubType>();
	/**
	 * Unlike the other collections this map starts null, so readers must check it before use.
	 */
	private Map<String, List<KeyValue>> additionalField;
	public Map<String, List<KeyValue>> getAdditionalField() {
		return additionalField;
	}
	public Map<String, String> getFrequency() {
		return frequency;
	}
	public List<String> getHours() {
		return hours;
	}
	public List<ReportSubType> getSubType() {
		return subType;
	}
	public List<ReportConfig> getType() {
		return type;
	}
	
}
