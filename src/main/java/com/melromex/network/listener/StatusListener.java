package com.melromex.network.listener;

/**
 * Told whether a job (such as a report export) succeeded, with its link or message.
 */
public interface StatusListener {
    void onStatusChanged(boolean success, String link);
}
