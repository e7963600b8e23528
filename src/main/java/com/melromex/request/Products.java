package com.melromex.request;

/**
 * One product line of an order: product id, quantity and optional discount.
 */
public class Products {

    private String productId;
    private Double quantity;
    private Double discount;

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setQuantity(Double quantity) {
        this.quantity = quantity;
    }

    public void setDiscount(Double discount) {
        this.discount = discount;
    }
}
