package com.melromex.network.listener;

/**
 * Receives a text, such as a scanned code or a chosen status.
 */
public interface TextListener {
    void onTextChanged(String text);
}
