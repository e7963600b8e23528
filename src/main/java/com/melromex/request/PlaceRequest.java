package com.melromex.request;

import java.util.LinkedHashMap;

/**
 * A place to add: title, position, address and tag values.
 */
public class PlaceRequest {

    private String title;
    private Double lat;
    private Double lng;
    private String address;
    private LinkedHashMap<String, String> tags;

    public PlaceRequest(String title, Double lat, Double lng, String address, LinkedHashMap<String, String> tags) {
        this.title = title;
        this.lat = lat;
        this.lng = lng;
        this.address = address;
        this.tags = tags;
    }

    public String getTitle() {
        return title;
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

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTags(LinkedHashMap<String, String> tags) {
        this.tags = tags;
    }
}
