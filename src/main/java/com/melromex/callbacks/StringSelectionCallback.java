/*
 * Defines a listener that is handed the single string that was chosen.
 */
package com.melromex.callbacks;

public interface StringSelectionCallback {
    void onStringChosen(String selection);
}
