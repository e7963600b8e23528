/*
 * Returns a list of Orders with a long total, an int count and a flag, on top of the status
 * fields.
 */
package com.melromex.response;

import com.melromex.model.Orders;

import java.util.ArrayList;
import java.util.List;

public class OrdersResponse extends GenericResponse {
    /**
     * Package-private, so classes in this package can reach the list directly as well as through
     * getData.
     */
    List<Orders> data=new ArrayList<>();
    private long total;
    private int count;
    private boolean hm;

    public int getCount() {
        return count;
    }

    public List<Orders> getData() {
        return data;
    }

    public long getTotal() {
        return total;
    }

    public boolean isHm() {
        return hm;
    }
}
