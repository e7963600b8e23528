/*
 * Holds a table of FormDetails as column fields plus rows, each row a list; both start empty and
 * are returned live.
 */
package com.melromex.model;

import java.util.ArrayList;
import java.util.List;

public class FormFieldTable {
    private List<FormDetails> columns = new ArrayList<>();
    private List<List<FormDetails>> rows = new ArrayList<>();

    public List<FormDetails> getColumns() {
        return columns;
    }

    public List<List<FormDetails>> getRows() {
        return rows;
    }
}
