/*
 * Defines a listener that is notified with an int position when it changes.
 */
package com.melromex.callbacks;

public interface PositionCallback {
    void onPositionChanged(int position);
}
