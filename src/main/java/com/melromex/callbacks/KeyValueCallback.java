/*
 * Defines a listener with one method for a single KeyValue selection and one for a list.
 */
package com.melromex.callbacks;

import com.melromex.model.KeyValue;

import java.util.List;

public interface KeyValueCallback {
    void onKeyValueSelected(KeyValue selection);
    void onKeyValuesSelected(List<KeyValue> selections);
}
