/*
 * A polygon as an ordered list of MapCoordinate points that starts empty; setCoordinate swaps in
 * the caller's list itself.
 */
package com.melromex.model;

import java.util.ArrayList;
import java.util.List;

public class GeoTargetPolygon {
    private List<MapCoordinate> coordinate = new ArrayList<>();

    public List<MapCoordinate> getCoordinate() {
        return this.coordinate;
    }

    public void setCoordinate(List<MapCoordinate> coordinate) {
        this.coordinate = coordinate;
    }
}
