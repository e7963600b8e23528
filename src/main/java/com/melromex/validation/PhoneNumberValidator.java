/*
 * Accepts any string whose length is 10 to 13 inclusive, without inspecting its characters:
 * "0123456789" passes, nine characters fail.
 */
package com.melromex.validation;

public class PhoneNumberValidator implements Validator {
    @Override
    public boolean isValid(String phoneno) {
        boolean id = false;
        try {
            // A null argument throws NullPointerException here, which the NumberFormatException
            // handler does not catch.
            if (phoneno.length() >= 10 && phoneno.length() <= 13) {
                id = true;
            }
        } catch (NumberFormatException nfe) {
            id = false;
        }
        return id;
    }
}
