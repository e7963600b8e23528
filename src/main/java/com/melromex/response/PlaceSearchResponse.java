/*
 * Returns a list of GeoFence entries, empty by default, on top of the status fields.
 */
package com.melromex.response;

import java.util.ArrayList;
import java.util.List;

public class PlaceSearchResponse extends GenericResponse {
    private List<GeoFence> geoFence = new ArrayList<>();

    public List<GeoFence> getGeoFence() {
        return geoFence;
    }
}
