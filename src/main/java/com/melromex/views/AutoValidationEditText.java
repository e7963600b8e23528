/*
 * EditText that checks its own text with a Validator; without one, any text passes.
 */
package com.melromex.views;

import android.content.Context;
import android.util.AttributeSet;

import com.melromex.validation.Validator;

public class AutoValidationEditText extends FontEditTextView {

    private Validator validator;

    public AutoValidationEditText(Context context) {
        super(context);
    }

    public AutoValidationEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCustomValidator(Validator validator) {
        this.validator = validator;
    }

    public boolean isValid() {
        return validator == null || validator.isValid(getText() == null ? "" : getText().toString().trim());
    }
}
