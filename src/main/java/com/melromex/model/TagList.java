/*
 * A selectable tag that can nest: conditions maps a string key to further TagList lists, so a tag
 * can hold child tags under each key. The flags disable, conditional, mandatory and selected start
 * false, and only conditionOn and selected can be changed here.
 */
package com.melromex.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagList {
	
	private String id;
	private String name;
	/**
	 * Starts as an empty map and has no setter, so getConditions never returns null from this
	 * class alone.
	 */
	private Map<String,List<TagList>> conditions = new HashMap<>();
	private List<String> data;
	private boolean disable;
	private String entity;
	private String type;
	private String value;
	private String conditionOn;
	private boolean conditional;
	private boolean mandatory;
	private boolean selected;
	private String tagId;
	
	/**
	 * Takes name before id, the reverse of the field order, so arguments must not be swapped.
	 */
	public TagList(String name, String id) {
		super();		
		this.name = name;
		this.id = id;
	}
	
	public String getConditionOn() {
		return conditionOn;
	}

	public Map<String, List<TagList>> getConditions() {
		return conditions;
	}

	public List<String> getData() {
		return data;
	}

	public String getEntity() {
		return entity;
	}
	
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getTagId() {
		return tagId;
	}

	public String getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public boolean isConditional() {
		return conditional;
	}
	
	public boolean isDisable() {
		return disable;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setConditionOn(String conditionOn) {
		this.conditionOn = conditionOn;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
}
