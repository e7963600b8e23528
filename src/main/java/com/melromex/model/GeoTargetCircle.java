/*
 * A circle given by a MapCoordinate center and a float radius; until set, radius is 0 and center
 * null.
 */
package com.melromex.model;

public class GeoTargetCircle {
    private MapCoordinate center;
    private float radius;

    public MapCoordinate getCenter() {
        return this.center;
    }

    public float getRadius() {
        return this.radius;
    }

    public void setCenter(MapCoordinate center) {
        this.center = center;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }
}
