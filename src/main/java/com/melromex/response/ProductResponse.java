/*
 * Returns a list of Product entries with a long total, an int count and a flag, on top of the
 * status fields. The list starts empty and the class has getters only.
 */
package com.melromex.response;

import com.melromex.model.Product;

import java.util.ArrayList;
import java.util.List;

public class ProductResponse extends GenericResponse {
    private List<Product> data=new ArrayList<>();
    private long total;
    private int count;
    private boolean hm;

    public int getCount() {
        return count;
    }

    public List<Product> getData() {
        return data;
    }

    public long getTotal() {
        return total;
    }

    public boolean isHm() {
        return hm;
    }
}
