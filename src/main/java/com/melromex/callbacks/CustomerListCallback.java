/*
 * Defines a listener that receives a loaded list of Customer models at once.
 */
package com.melromex.callbacks;

import com.melromex.model.Customer;

import java.util.List;

public interface CustomerListCallback {
    void onCustomersLoaded(List<Customer> customers);
}
