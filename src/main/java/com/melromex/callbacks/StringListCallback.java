/*
 * Defines a listener receiving a list of strings, a name and an insertion-ordered map.
 */
package com.melromex.callbacks;

import java.util.LinkedHashMap;
import java.util.List;

public interface StringListCallback {
    void onStringListSelected(List<String> s, String name, LinkedHashMap<String, Object> map);
}
