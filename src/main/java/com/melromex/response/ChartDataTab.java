package com.melromex.response;

/**
 * Getter-only strings that describe one chart tab: label, value, diff, diffColor and cc, each null
 * by default.
 */
public class ChartDataTab {

	private String label;
	private String value;
	private String diffColor;
	private String diff;
	private String cc;

	public String getCc() {
		return cc;
	}

	public String getDiff() {
		return diff;
	}

	public String getDiffColor() {
		return diffColor;
	}

	public String getLabel() {
		return label;
	}

	public String getValue() {
		return value;
	}

}
