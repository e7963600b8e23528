/*
 * A floating action button the user can drag around inside its parent while a short tap still
 * counts as a click. The view is its own touch listener: a down event records the raw touch point
 * and the offset to the view's position, move events place the view at the finger clamped to the
 * parent's bounds, and an up event within 10 pixels of the down point on both axes becomes
 * performClick.
 */
package com.melromex.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class MovableFloatingActionButton extends FloatingActionButton implements View.OnTouchListener {

    /**
     * Raw screen coordinates of the last down event, kept to measure the drag distance at release.
     */
    private float downRawX, downRawY;
    /**
     * View position minus the touch point, so the finger keeps its grip spot: a view at x=100
     * touched at rawX=130 gives offsetX=-30, and a move to rawX=200 places it at 170.
     */
    private float offsetX, offsetY;

    public MovableFloatingActionButton(Context context) {
        super(context);
        setupTouchListener();
    }

    public MovableFloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupTouchListener();
    }

    public MovableFloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupTouchListener();
    }

    private void setupTouchListener() {
        this.setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            // Store coordinates for drag tracking
            downRawX = event.getRawX();
            downRawY = event.getRawY();
            offsetX = v.getX() - downRawX;
            offsetY = v.getY() - downRawY;
            return true; // Consume event
        } else if (action == MotionEvent.ACTION_MOVE) {
            int viewWidth = v.getWidth();
            int viewHeight = v.getHeight();

            // The parent's current width and height define the area the button may occupy.
            View viewParent = (View) v.getParent(); // Parent container
            int parentWidth = viewParent.getWidth();
            int parentHeight = viewParent.getHeight();

            float newX = event.getRawX() + offsetX;
            float newY = event.getRawY() + offsetY;

            // Constrain FAB position within parent boundaries
            newX = Math.max(0, newX); // Left boundary
            // Right bound is the parent width minus the button width, so its right edge stays
            // inside.
            newX = Math.min(parentWidth - viewWidth, newX); // Right boundary

            newY = Math.max(0, newY); // Top boundary
            newY = Math.min(parentHeight - viewHeight, newY); // Bottom boundary

            // Duration 0 moves the view immediately while still going through the view animator.
            v.animate()
                    .x(newX)
                    .y(newY)
                    .setDuration(0)
                    .start();
            return true; // Consume event
        } else if (action == MotionEvent.ACTION_UP) {
            // Check if the movement was minimal (likely a click)
            float upRawX = event.getRawX();
            float upRawY = event.getRawY();
            float dragDistanceX = upRawX - downRawX;
            float dragDistanceY = upRawY - downRawY;

            // Both axes must stay under 10 raw pixels; a release 6 right and 12 down counts as a
            // drag, so no click fires.
            if (Math.abs(dragDistanceX) < 10 && Math.abs(dragDistanceY) < 10) {
                return performClick(); // Trigger click
            }

            return true; // Consume event
        }

        return super.onTouchEvent(event); // Pass other events to super
    }
}
