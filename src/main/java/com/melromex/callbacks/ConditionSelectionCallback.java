/*
 * Defines a listener that receives a chosen entry's id, value, label and position.
 */
package com.melromex.callbacks;

public interface ConditionSelectionCallback {
    void onConditionSelected(String id, String value, String label, int position);
}
