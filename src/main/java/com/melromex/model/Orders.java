/*
 * Summary of one order, with getters only: ids, titles, stage, totals, discount, creation time,
 * employee, product count, stage counters, and timeline and tracking lists.
 */
package com.melromex.model;

import java.util.ArrayList;
import java.util.List;

public class Orders {

    private String id;
    private String title;
    /**
     * An int here, whereas OrderGetResponse stores iden as a String, so the two values do not
     * compare directly.
     */
    private int iden;
    private double subTotal;
    private double total;
    private float discount;
    private String orderFormId;
    private String orderFormTitle;
    private String stage;
    /**
     * Boxed Long, so getCreated may return null. The int and double counters default to 0 instead.
     */
    private Long created;
    private String empId;
    private String empName;
    private int totalProducts;
    private List<Timeline> timeline = new ArrayList<>();
    /**
     * totalStage and currentStage are independent ints, and nothing here keeps currentStage
     * between 0 and totalStage.
     */
    private int totalStage;
    private int currentStage;
    /**
     * Both lists start empty, so their getters return non-null lists unless the object was
     * populated with other ones.
     */
    private List<OrderTracking> tracking = new ArrayList<>();

    public Orders() {
    }

    public Long getCreated() {
        return created;
    }

    public int getCurrentStage() {
        return currentStage;
    }

    public float getDiscount() {
        return discount;
    }

    public String getEmpId() {
        return empId;
    }

    public String getEmpName() {
        return empName;
    }

    public String getId() {
        return id;
    }

    public int getIden() {
        return iden;
    }

    public String getOrderFormId() {
        return orderFormId;
    }

    public String getOrderFormTitle() {
        return orderFormTitle;
    }

    public String getStage() {
        return stage;
    }

    public double getSubTotal() {
        return subTotal;
    }

    public double getTotal() {
        return total;
    }

    public String getTitle() {
        return title;
    }

    public int getTotalProducts() {
        return totalProducts;
    }

    public List<Timeline> getTimeline() {
        return timeline;
    }

    public int getTotalStage() {
        return totalStage;
    }

    public List<OrderTracking> getTracking() {
        return tracking;
    }
}
