/*
 * Top-level report entry with a key, a name and its sub-types. The constructor replaces the empty
 * default list with its argument, so passing null makes getSubType return null; additionalField
 * has no setter and may be null.
 */
package com.melromex.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReportConfig {
	
	private String key;
	private String name;
	private List<ReportSubType> subType = new ArrayList<>();
	private Map<String,List<KeyValue>> additionalField;
	
	public ReportConfig(String key, String name, List<ReportSubType> subType) {
		super();
		this.key = key;
		this.name = name;
		this.subType = subType;
	}

	public Map<String, List<KeyValue>> getAdditionalField() {
		return additionalField;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public List<ReportSubType> getSubType() {
		return subType;
	}


}
