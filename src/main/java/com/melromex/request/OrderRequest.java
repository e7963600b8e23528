/*
 * Collects an order: form values, a product list, description, title and price figures. Only the
 * discount has a getter; the other fields are write-only from Java code.
 */
package com.melromex.request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OrderRequest {
    /**
     * Both collections start empty and non-null, and their setters replace them outright.
     */
    private Map<String, String> data = new HashMap();
    private String description;
    private Double discount;
    private String empCustomerId;
    private String orderFormId;
    private List<Products> products = new ArrayList();
    /**
     * subtotal is a string while discount and total are boxed doubles; nothing here computes total
     * from the products, subtotal or discount, so each is stored as given.
     */
    private String subtotal;
    private String title;
    private Double total;

    public Double getDiscount() {
        return this.discount;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDiscount(Double discount) {
        this.discount = discount;
    }

    public void setEmpCustomerId(String empCustomerId) {
        this.empCustomerId = empCustomerId;
    }

    public void setOrderFormId(String orderFormId) {
        this.orderFormId = orderFormId;
    }

    public void setProducts(List<Products> products) {
        this.products = products;
    }

    public void setSubtotal(String subtotal) {
        this.subtotal = subtotal;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTotal(Double total) {
        this.total = total;
    }
}
