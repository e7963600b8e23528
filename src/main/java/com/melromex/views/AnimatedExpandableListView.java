/*
 * ExpandableListView whose groups open and close with their children fading in and out.
 * Its adapter gives the children through getAnimatedChildView / getAnimatedChildrenCount.
 */
package com.melromex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

public class AnimatedExpandableListView extends ExpandableListView {

    private static final long ANIMATION_DURATION = 250;

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Collapses whose rows are still fading out, by group; expanding the group calls one off. */
    private final SparseArray<Runnable> fadingOut = new SparseArray<>();

    public boolean expandGroupAnimated(final int groupPos) {
        boolean collapsing = fadingOut.get(groupPos) != null;
        removeCallbacks(fadingOut.get(groupPos));
        fadingOut.remove(groupPos);
        boolean expanded = expandGroup(groupPos);
        if (expanded || collapsing) {
            // Posted, so it runs after the layout that adds the children's rows.
            post(() -> animateChildren(groupPos, new AlphaAnimation(0f, 1f)));
        }
        return expanded;
    }

    public boolean collapseGroupAnimated(final int groupPos) {
        if (!isGroupExpanded(groupPos) || fadingOut.get(groupPos) != null) {
            return false;
        }
        // The children fade out first, and the group closes when they have.
        Runnable collapse = () -> {
            fadingOut.remove(groupPos);
            collapseGroup(groupPos);
        };
        fadingOut.put(groupPos, collapse);
        animateChildren(groupPos, new AlphaAnimation(1f, 0f));
        postDelayed(collapse, ANIMATION_DURATION);
        return true;
    }

    /** Runs animation on the rows of the group's children that are on screen. */
    private void animateChildren(int groupPos, Animation animation) {
        animation.setDuration(ANIMATION_DURATION);
        int first = getFlatListPosition(getPackedPositionForChild(groupPos, 0)) - getFirstVisiblePosition();
        for (int i = 0; i < getExpandableListAdapter().getChildrenCount(groupPos); i++) {
            View row = getChildAt(first + i);
            if (row != null) {
                row.startAnimation(animation);
            }
        }
    }

    public static abstract class AnimatedAdapter extends BaseExpandableListAdapter {

        public abstract View getAnimatedChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

        public abstract int getAnimatedChildrenCount(int groupPosition);

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            return getAnimatedChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            return getAnimatedChildrenCount(groupPosition);
        }
    }
}
