/*
 * One table filter: a field type, an operation and a value, plus an optional search type or value
 * type.
 */
package com.melromex.model;

public class TableFilter {

	private FilterType type;
	private FilterType searchType;
	private FilterOperation operation;
	private String value;
	private FilterType valueType;

	/**
	 * Leaves both searchType and valueType null.
	 */
	public TableFilter(FilterType type, FilterOperation operation,
			String value) {
		super();
		this.type = type;
		this.operation = operation;
		this.value = value;
	}

	/**
	 * Sets valueType but leaves searchType null.
	 */
	public TableFilter(FilterType type, FilterOperation operation,
			String value, FilterType valueType) {
		super();
		this.type = type;
		this.operation = operation;
		this.value = value;
		this.valueType = valueType;
	}

	/**
	 * Sets searchType but leaves valueType null; here the extra FilterType comes second, while the
	 * constructor above takes its value type last.
	 */
	public TableFilter(FilterType type, FilterType searchType,
			FilterOperation operation, String value) {
		super();
		this.type = type;
		this.operation = operation;
		this.value = value;
		this.searchType = searchType;
	}

	public void setOperation(FilterOperation operation) {
		this.operation = operation;
	}

	public void setType(FilterType type) {
		this.type = type;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
