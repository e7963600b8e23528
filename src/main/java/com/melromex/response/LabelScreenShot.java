/*
 * Groups a list of LabelData under a label and a column number; column is a boxed Integer, so it
 * can be null.
 */
package com.melromex.response;

import java.util.ArrayList;
import java.util.List;

public class LabelScreenShot {
    private Integer column;
    private String label;
    private List<LabelData> data = new ArrayList<>();

    public Integer getColumn() {
        return column;
    }

    public List<LabelData> getData() {
        return data;
    }

    public String getLabel() {
        return label;
    }
}
