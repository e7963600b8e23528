/*
 * Callback receiving three float values together in one call.
 */
package com.melromex.views;

public interface TripleFloatListener {
    void onValuesChanged(float a, float b, float c);
}
