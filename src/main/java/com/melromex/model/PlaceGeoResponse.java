package com.melromex.model;

/**
 * A team member's last known position.
 */
public class PlaceGeoResponse {

    private double lat;
    private double lng;

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
