/*
 * Check-in record holding an id and a list of FormDetails. Both fields are public, so data can be
 * reassigned, even to null, without the getters.
 */
package com.melromex.model;

import java.util.ArrayList;
import java.util.List;

public class CheckIn {
    public String id;

    public List<FormDetails> data = new ArrayList<>();

    public List<FormDetails> getData() {
        return data;
    }

    public String getId() {
        return id;
    }
}
