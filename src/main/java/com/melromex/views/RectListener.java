/*
 * Callback receiving a RectF whenever bounds are reported as changed.
 */
package com.melromex.views;

import android.graphics.RectF;

public interface RectListener {
    void onBoundsChanged(RectF rect);
}
