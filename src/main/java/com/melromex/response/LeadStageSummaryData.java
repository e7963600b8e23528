/*
 * Holds one key string and one value string, both null by default.
 */
package com.melromex.response;

public class LeadStageSummaryData {
    private String key;
    private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
