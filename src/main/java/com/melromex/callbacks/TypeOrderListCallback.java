/*
 * Defines a listener that receives a loaded list of TypeOrder models at once.
 */
package com.melromex.callbacks;

import com.melromex.model.TypeOrder;

import java.util.List;

public interface TypeOrderListCallback {
    void onTypeOrdersLoaded(List<TypeOrder> typeOrders);
}
