package com.melromex.validation;

import android.util.Patterns;

/**
 * Accepts a string only when it is a whole e-mail address ("a@b.co" passes, "a@b" and "a b@c.co"
 * fail); a null value throws.
 */
public class EmailValidator implements Validator {

    @Override
    public boolean isValid(String value) {
        return Patterns.EMAIL_ADDRESS.matcher(value).matches();
    }
}
