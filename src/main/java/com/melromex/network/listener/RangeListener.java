package com.melromex.network.listener;

/**
 * Receives a chosen date range (start and end in ms) with its label.
 */
public interface RangeListener {
    void onRangeSelected(Long start, Long end, String label);
}
