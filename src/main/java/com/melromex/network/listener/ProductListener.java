package com.melromex.network.listener;

import com.melromex.model.Product;

/**
 * Receives the product picked in the product picker.
 */
public interface ProductListener {
    void onProductSelected(Product product);
}
