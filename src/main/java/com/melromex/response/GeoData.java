package com.melromex.response;

/**
 * A position with its address, as picked on the place search map.
 */
public class GeoData {

    private Double lat;
    private Double lng;
    private String address;

    public GeoData(Double lat, Double lng, String address) {
        this.lat = lat;
        this.lng = lng;
        this.address = address;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }

    public String getAddress() {
        return address;
    }
}
