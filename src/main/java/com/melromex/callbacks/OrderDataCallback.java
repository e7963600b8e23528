/*
 * Defines a listener receiving lists of TypeOrder and Customer models together with a parsed
 * string and a group string.
 */
package com.melromex.callbacks;

import com.melromex.model.Customer;
import com.melromex.model.TypeOrder;

import java.util.List;

public interface OrderDataCallback {
    void onOrderDataLoaded(List<TypeOrder> typeOrder, List<Customer> customer, String parsedString,
                           String group);
}
