/*
 * TextView in the app's light font (Campton Light).
 */
package com.melromex.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.melromex.commons.AppFont;

public class FontLightTextView extends AppCompatTextView {

    public FontLightTextView(Context context) {
        super(context);
        init();
    }

    public FontLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FontLightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        AppFont.LIGHT.applyTo(getContext(), this);
    }
}
