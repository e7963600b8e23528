/*
 * Defines a listener that receives changed text as a single string argument.
 */
package com.melromex.callbacks;

public interface TextChangeCallback {
    void onTextChanged(String text);
}
