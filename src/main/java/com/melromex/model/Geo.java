package com.melromex.model;

/**
 * A point picked or captured for a form or a photo, with an optional address.
 */
public class Geo {

    private double lat;
    private double lng;
    private String address;

    public Geo(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public Geo(double lat, double lng, String address) {
        this.lat = lat;
        this.lng = lng;
        this.address = address;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }
}
