/*
 * Holds one location sample: latitude and longitude as doubles, plus a date, a LocationMarker and
 * several display strings. No field is assigned in this class.
 */
package com.melromex.model;

public class Loc {

    private double lat, lng;
    private String date;
    private LocationMarker marker;
    private String append;
    /**
     * bty and time are boxed, so their getters can return null when no value was provided. Unset
     * lat and lng read as 0.0 instead.
     */
    private Integer bty;
    private String color;
    private Long time;
    private String sid;
    private String speed;

    public String getAppend() {
        return append;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public LocationMarker getMarker() {
        return marker;
    }

    public String getDate() {
        return date;
    }

    public Integer getBty() {
        return bty;
    }

    public String getColor() {
        return color;
    }

    public Long getTime() {
        return time;
    }

    public String getSid() {
        return sid;
    }

    public String getSpeed() {
        return speed;
    }

}
