package com.melromex.model;

/**
 * A product of an order, with its sale price, quantity and discount; selected is the pick state.
 */
public class Product {

    private String id;
    private String title;
    private double salePrice;
    private double quantity;
    private double discount;
    private boolean selected;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public double getSalePrice() {
        return salePrice;
    }

    public double getQuantity() {
        return quantity;
    }

    public double getDiscount() {
        return discount;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
