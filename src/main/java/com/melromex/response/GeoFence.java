/*
 * Pairs a Bounds with a GeoData, both null by default and exposed only through getters.
 */
package com.melromex.response;

public class GeoFence {
    private Bounds bound;
    private GeoData geoData;

    public Bounds getBound() {
        return bound;
    }

    public GeoData getGeoData() {
        return geoData;
    }
}
