package com.melromex.model;

import java.util.Map;

/**
 * Paging and column filters sent with a list request. Pagination counts rows, not pages: page 2 of
 * 20 rows is Pagination(40, 20). tableFilter maps a column key to its filter and stays null when
 * no filter is set.
 */
public class TableState {

    private Pagination pagination;
    private Map<String, TableFilter> tableFilter;

    public void setPagination(Pagination pagination) {
        this.pagination = pagination;
    }

    public void setTableFilter(Map<String, TableFilter> tableFilter) {
        this.tableFilter = tableFilter;
    }

    /**
     * The rows to fetch: offset is the index of the first row, limit the number of rows.
     */
    public static class Pagination {

        private int offset;
        private int limit;

        public Pagination(int offset, int limit) {
            this.offset = offset;
            this.limit = limit;
        }
    }
}
