package com.melromex.network.listener;

/**
 * Marker: the screen handles attendance actions.
 */
public interface ActionMarker {
}
