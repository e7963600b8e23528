/*
 * Callback contract with three hooks, called to start, stop or reset.
 */
package com.melromex.logging;

public interface ActionCallback {
    void onStart();

    void onStop();

    void onReset();
}
