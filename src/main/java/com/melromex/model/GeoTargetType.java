/*
 * The two shape kinds a GeoTarget can be tagged with.
 */
package com.melromex.model;

public enum GeoTargetType {
    POLYGON,
    CIRCLE
}
