/*
 * Input of a form field whose text takes part in formulas: the form renderer reads its text as a
 * formula operand and writes a computed result into it.
 */
package com.melromex.views;

import android.content.Context;
import android.util.AttributeSet;

public class FieldView extends FontEditTextView {

    public FieldView(Context context) {
        super(context);
    }

    public FieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
