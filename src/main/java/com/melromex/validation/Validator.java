/*
 * Contract for single-string checks: isValid returns true when the input passes.
 */
package com.melromex.validation;

public interface Validator {
    public boolean isValid(String allValues);
}
