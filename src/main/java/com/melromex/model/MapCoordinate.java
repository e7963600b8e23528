package com.melromex.model;

/**
 * One point of a geofence (a circle centre or a polygon vertex).
 */
public class MapCoordinate {

    private double lat;
    private double lng;

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
