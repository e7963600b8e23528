/*
 * Holds sale price, discount and quantity as strings, fixed at construction since there are no
 * setters.
 */
package com.melromex.model;

public class GetProductsData {
    private String discount;
    private String quantity;
    private String salePrice;

    /**
     * The argument order is salePrice, discount, quantity, which differs from the field order
     * above.
     */
    public GetProductsData(String salePrice, String discount,String quantity) {
        this.salePrice = salePrice;
        this.discount = discount;
        this.quantity = quantity;
    }

    public String getDiscount() {
        return discount;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getSalePrice() {
        return salePrice;
    }
}
