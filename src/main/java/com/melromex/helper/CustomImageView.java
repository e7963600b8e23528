/*
 * An ImageView that clips everything it draws to a rounded rectangle covering the whole view, so
 * the image gets rounded corners. The radius is read from a styled attribute only when the view is
 * built through the two-argument constructor, as layout inflation does; the other constructors
 * keep the default of 20.
 */
package com.melromex.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.melromex.StyleAttributes;

@SuppressLint("AppCompatCustomView")
public class CustomImageView extends ImageView {

    /**
     * Each view's own radius, from its tk_ct attribute when inflated.
     */
    public float cornerRadius = 20f;

    public CustomImageView(Context context) {
        super(context);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the attrs constructor reads tk_ct index 0, defaulting to 20. The TypedArray is
        // recycled here.
        TypedArray a = context.obtainStyledAttributes(attrs, StyleAttributes.tk_ct, 0, 0);
        cornerRadius = a.getFloat(0, 20f);
        a.recycle();
    }

    /**
     * Like the one-argument constructor, this reads no attributes, so cornerRadius stays 20 unless
     * set directly.
     */
    public CustomImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A new Path is built on each draw from the current size and cornerRadius, so a changed
        // radius applies on the next redraw.
        Path path = new Path();
        RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
        path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
        // The clip must be set before super.onDraw, or the image would be drawn with square
        // corners.
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
