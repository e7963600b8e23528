package com.melromex.network.listener;

import com.melromex.model.GenericSubFilter;
import com.melromex.model.KeyValue;

import java.util.List;

/**
 * Receives the values picked for a sub-filter.
 */
public interface SubFilterListener {
    void onSubFilterSelected(List<KeyValue> values, KeyValue selected, GenericSubFilter filter);
}
