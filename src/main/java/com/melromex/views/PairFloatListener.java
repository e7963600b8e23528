/*
 * Single-method callback delivering a pair of float offsets, dx and dy.
 */
package com.melromex.views;

public interface PairFloatListener {
    void onOffset(float dx, float dy);
}
