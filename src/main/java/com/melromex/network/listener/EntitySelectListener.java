package com.melromex.network.listener;

import com.melromex.model.Customer;
import com.melromex.model.KeyValue;
import com.melromex.model.Place;
import com.melromex.model.TaskType;

/**
 * Receives what was picked in a selection dialog (customer, place, value or task type).
 */
public interface EntitySelectListener {
    void onCustomerChanged(Customer customer, boolean changed);

    void onCustomerSelected(Customer customer);

    void onKeyValueSelected(KeyValue keyValue);

    void onPlaceSelected(Place place);

    void onTaskTypeSelected(TaskType taskType);
}
