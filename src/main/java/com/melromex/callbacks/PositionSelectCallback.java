/*
 * Defines a listener that is notified with the int position that was selected.
 */
package com.melromex.callbacks;

public interface PositionSelectCallback {
    void onPositionSelected(int position);
}
