/*
 * ExpandableListView whose groups open and close with their children fading in and out.
 * Its adapter gives the children through getAnimatedChildView / getAnimatedChildrenCount.
 */
package com.melromex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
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

    public boolean expandGroupAnimated(int groupPos) {
        animateChildren(new AlphaAnimation(0f, 1f));
        return expandGroup(groupPos);
    }

    public boolean collapseGroupAnimated(int groupPos) {
        animateChildren(new AlphaAnimation(1f, 0f));
        return collapseGroup(groupPos);
    }

    private void animateChildren(Animation animation) {
        animation.setDuration(ANIMATION_DURATION);
        setLayoutAnimation(new LayoutAnimationController(animation, 0));
        scheduleLayoutAnimation();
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
