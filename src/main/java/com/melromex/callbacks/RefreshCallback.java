/*
 * Defines a listener with a single no-argument onRefresh method to implement here.
 */
package com.melromex.callbacks;

public interface RefreshCallback {
    void onRefresh();
}
