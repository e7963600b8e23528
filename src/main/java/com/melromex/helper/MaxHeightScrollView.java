package com.melromex.helper;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.melromex.StyleAttributes;

/**
 * A ScrollView whose height is capped at a maximum read from the layout attributes.
 */
public class MaxHeightScrollView extends ScrollView {

    private int maxHeight;

    /**
     * With no attributes, maxHeight stays 0 and onMeasure below leaves the height uncapped.
     */
    public MaxHeightScrollView(final Context context) {
        super(context);
    }

    public MaxHeightScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Attributes are skipped in edit mode, so maxHeight stays 0 there.
        if (!isInEditMode()) {
            readAttributes(context, attrs);
        }
    }

    public MaxHeightScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            readAttributes(context, attrs);
        }
    }

    @TargetApi(21)
    public MaxHeightScrollView(final Context context, final AttributeSet attrs, final int defStyleAttr,
                               final int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        if (!isInEditMode()) {
            readAttributes(context, attrs);
        }
    }

    private void readAttributes(final Context context, final AttributeSet attributeSet) {
        if (attributeSet == null) return;
        final TypedArray attributes = context.obtainStyledAttributes(attributeSet,
                StyleAttributes.MaxHeightLinearLayout);

        // Default is 500 pixels when the attribute is absent.
        maxHeight = attributes.getDimensionPixelSize(0, 500);

        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's height spec is capped, so the view never grows past maxHeight even if the
        // parent offers more, nor past a smaller limit from the parent. A maxHeight of 0 means no cap.
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        if (maxHeight > 0 && (heightMode == MeasureSpec.UNSPECIFIED || heightSize > maxHeight)) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
