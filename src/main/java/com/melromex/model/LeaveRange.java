/*
 * Holds start and end as boxed Longs, so either getter can return null. The class neither assigns
 * them nor checks that start comes before end.
 */
package com.melromex.model;

public class LeaveRange {

    private Long start;
    private Long end;

    public Long getEnd() {
        return end;
    }

    public Long getStart() {
        return start;
    }

}
