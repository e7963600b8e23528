package com.melromex.location.config;

/**
 * How often a provider asks for fixes: the shortest time between two, and the smallest move in
 * metres that gives a new one.
 */
public enum LocationPriority {
    HIGH_ACCURACY(1000L, 0f),
    STANDARD(5000L, 10f),
    DEFAULT(10000L, 50f);

    public final long interval;
    public final float distance;

    LocationPriority(long interval, float distance) {
        this.interval = interval;
        this.distance = distance;
    }
}
