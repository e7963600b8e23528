/*
 * Accepts non-empty strings without a space character; tabs pass, an empty string fails, and null
 * throws.
 */
package com.melromex.validation;

public class NoSpaceValidator implements Validator {

    @Override
    public boolean isValid(String value) {
        if (value.length() > 0 && !value.contains(" ")) {
            return true;
        }
        return false;
    }
}
