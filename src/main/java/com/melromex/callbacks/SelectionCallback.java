/*
 * Defines a listener with one method per selectable kind: a Customer with a manual-order flag, a
 * Place, a TaskType and a TypeOrder, plus KeyValue edited, removed and chosen events. Implementers
 * must provide all seven methods.
 */
package com.melromex.callbacks;

import com.melromex.model.Customer;
import com.melromex.model.KeyValue;
import com.melromex.model.Place;
import com.melromex.model.TaskType;
import com.melromex.model.TypeOrder;

public interface SelectionCallback {
    void onCustomerSelected(Customer customer, boolean isManualOrder);
    void onPlaceSelected(Place place);
    void onTaskTypeSelected(TaskType taskType);
    void onTypeOrderSelected(TypeOrder typeOrder);
    void onKeyValueEdited(KeyValue keyValue);
    void onKeyValueRemoved(KeyValue keyValue);
    void onKeyValueChosen(KeyValue keyValue);
}
