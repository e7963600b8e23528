/*
 * Accepts only strings of six or more characters; null input throws NullPointerException.
 */
package com.melromex.validation;

public class MinLengthValidator implements Validator {

    @Override
    public boolean isValid(String value) {
        if (value.length() > 5) {
            return true;
        }
        return false;
    }
}
