/*
 * Defines a listener receiving a string key and a boxed Boolean, which may be null.
 */
package com.melromex.callbacks;

public interface FlagCallback {
    void onFlagChanged(String key, Boolean flag);
}
