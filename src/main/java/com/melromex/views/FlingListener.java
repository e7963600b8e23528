package com.melromex.views;

import android.view.MotionEvent;

public interface FlingListener {
    /**
     * Called when a fling gesture is detected.
     */
    boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX,
                 float velocityY);
}
