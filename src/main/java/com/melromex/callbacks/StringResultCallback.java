/*
 * Defines a listener that is handed one result string once it is ready.
 */
package com.melromex.callbacks;

public interface StringResultCallback {
    void onStringReady(String result);
}
