package com.melromex.model;

/**
 * A location to show on the map dialog, with its address and title. It travels to the dialog as
 * JSON in the fragment arguments.
 */
public class MapModel {

    private Double lat;
    private Double lng;
    private String address;
    private String title;
    private String time;

    public MapModel(Double lat, Double lng, String address) {
        this.lat = lat;
        this.lng = lng;
        this.address = address;
    }

    public MapModel(Double lat, Double lng, String address, String title, String time) {
        this.lat = lat;
        this.lng = lng;
        this.address = address;
        this.title = title;
        this.time = time;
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

    public String getTitle() {
        return title;
    }
}
