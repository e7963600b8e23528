/*
 * Wraps one list of strings. It starts empty, so getD returns a non-null list that callers can add
 * to directly.
 */
package com.melromex.model;

import java.util.ArrayList;
import java.util.List;

public class LeaveDetail {


    private List<String> d = new ArrayList<>();

    public List<String> getD() {
        return d;
    }

}
