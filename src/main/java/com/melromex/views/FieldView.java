/*
 * Input of a form field whose text takes part in formulas: the form renderer reads its text as a
 * formula operand and writes a computed result into it. The form's edit texts are such inputs.
 */
package com.melromex.views;

import android.text.Editable;

public interface FieldView {

    Editable getText();

    void setText(CharSequence text);
}
