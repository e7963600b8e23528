package com.melromex.callback;

/**
 * Told when a fingerprint check succeeds.
 */
public interface AuthCallback {
    void onAuthenticated();
}
