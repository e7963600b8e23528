/*
 * Response holding a state string, an append string and summary boxes grouped as a list of lists.
 * For example, getBoxes().get(0).get(1) is the second box of the first group.
 */
package com.melromex.model;

import java.util.ArrayList;
import java.util.List;

public class SummaryResponse {

    private String state;
    private String append;
    private List<List<Summary>> boxes = new ArrayList<>();

    public String getAppend() {
        return append;
    }

    public List<List<Summary>> getBoxes() {
        return boxes;
    }

    public String getState() {
        return state;
    }


}
