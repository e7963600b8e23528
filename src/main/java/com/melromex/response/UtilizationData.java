/*
 * Holds one labelled value with a cc string; value is a boxed Float, so it can be null.
 */
package com.melromex.response;

public class UtilizationData {
		private Float value;
		private String cc;
		private String label;
		public String getCc() {
			return cc;
		}
		public String getLabel() {
			return label;
		}
		public Float getValue() {
			return value;
		}
}
