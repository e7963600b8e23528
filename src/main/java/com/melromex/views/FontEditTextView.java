/*
 * EditText in the app's regular font (Campton Book).
 */
package com.melromex.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.melromex.commons.AppFont;

public class FontEditTextView extends AppCompatEditText implements FieldView {

    public FontEditTextView(Context context) {
        super(context);
        init();
    }

    public FontEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FontEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        AppFont.BOOK.applyTo(getContext(), this);
    }
}
