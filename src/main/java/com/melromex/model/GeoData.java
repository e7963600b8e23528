/*
 * Records a geographic point as double latitude and longitude, plus optional accuracy, source,
 * timestamp, address, icon and extra KeyValue entries.
 */
package com.melromex.model;

import java.util.ArrayList;
import java.util.List;

public class GeoData {
    private float acc;
    private String address;
    private List<KeyValue> addInfo = new ArrayList<>();
    private String icon;
    private double lat;
    private double lng;
    private String src;
    private Long time;

    /**
     * Leaves acc at 0 and src and time null.
     */
    public GeoData(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    /**
     * A time of 0 counts as absent: the field stays null, so getTime returns null rather than 0.
     * Any other value, such as 1500, is boxed and stored as 1500L.
     */
    public GeoData(double lat, double lng, float acc, String src, long time) {
        this.lat = lat;
        this.lng = lng;
        this.acc = acc;
        this.src = src;
        if (time != 0) {
            this.time = time;
        }
    }

    public float getAcc() {
        return acc;
    }

    public List<KeyValue> getAddInfo() {
        return addInfo;
    }

    public String getAddress() {
        return address;
    }

    public String getIcon() {
        return icon;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getSrc() {
        return src;
    }

    /**
     * Returns a boxed Long that may be null, so unboxing it without a check can throw.
     */
    public Long getTime() {
        return time;
    }

    public void setAcc(float acc) {
        this.acc = acc;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public void setSrc(String src) {
        this.src = src;
    }

    public void setTime(Long time) {
        this.time = time;
    }
}
