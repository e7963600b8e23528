/*
 * Auto-complete text field in the app's regular font that checks its own text with a Validator;
 * without one, any text passes.
 */
package com.melromex.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.melromex.commons.AppFont;

public class AutoValidationEditText extends AppCompatAutoCompleteTextView implements FieldView {

    // Named in full: AutoCompleteTextView has a Validator of its own.
    private com.melromex.validation.Validator validator;

    public AutoValidationEditText(Context context) {
        super(context);
        AppFont.BOOK.applyTo(context, this);
    }

    public AutoValidationEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        AppFont.BOOK.applyTo(context, this);
    }

    public void setCustomValidator(com.melromex.validation.Validator validator) {
        this.validator = validator;
    }

    public boolean isValid() {
        return validator == null || validator.isValid(getText() == null ? "" : getText().toString().trim());
    }
}
