package com.melromex.network.listener;

import com.melromex.model.KeyValue;

import java.util.List;

/**
 * Receives the values picked in a multi-value list, with the list's key.
 */
public interface ListSelectListener {
    void onListSelected(List<KeyValue> values, String key);
}
