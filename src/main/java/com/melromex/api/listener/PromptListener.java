package com.melromex.api.listener;

/**
 * Listener handed to the prompt dialog BaseActivity shows (showPromptDialog).
 */
public interface PromptListener {
}
