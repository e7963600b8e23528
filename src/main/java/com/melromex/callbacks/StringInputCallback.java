/*
 * Defines a listener that receives a single entered string through a parameter named message.
 */
package com.melromex.callbacks;

public interface StringInputCallback {
    void onStringEntered(String message);
}
