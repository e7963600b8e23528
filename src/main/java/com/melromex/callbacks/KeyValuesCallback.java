/*
 * Defines a listener receiving chosen KeyValues, a name, an insertion-ordered map of values and a
 * multi-selection flag.
 */
package com.melromex.callbacks;

import com.melromex.model.KeyValue;

import java.util.LinkedHashMap;
import java.util.List;

public interface KeyValuesCallback {
    void onKeyValuesChosen(List<KeyValue> keyValues, String name, LinkedHashMap<String, Object> lhm,
                           boolean multiSelection);
}
