/*
 * TextView in the app's bold font (Campton SemiBold).
 */
package com.melromex.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.melromex.commons.AppFont;

public class FontBoldTextView extends AppCompatTextView {

    public FontBoldTextView(Context context) {
        super(context);
        init();
    }

    public FontBoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FontBoldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        AppFont.SEMI_BOLD.applyTo(getContext(), this);
    }
}
