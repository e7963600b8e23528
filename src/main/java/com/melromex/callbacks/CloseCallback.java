/*
 * Defines a listener with a single no-argument close method to implement.
 */
package com.melromex.callbacks;

public interface CloseCallback {
    void close();
}
