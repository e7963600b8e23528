package com.melromex.network.listener;

/**
 * Shows a message to the user.
 */
public interface MessageSink {
    void show(String message);
}
