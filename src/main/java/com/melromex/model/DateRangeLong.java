package com.melromex.model;

/**
 * A range of epoch milliseconds; end may be null for an open range.
 */
public class DateRangeLong {

    private Long start;
    private Long end;

    public DateRangeLong(Long start, Long end) {
        this.start = start;
        this.end = end;
    }

    public Long getStart() {
        return start;
    }

    public Long getEnd() {
        return end;
    }
}
