package com.melromex.network.listener;

/**
 * Marker: the screen handles attendance events.
 */
public interface EventMarker {
}
