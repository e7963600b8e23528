/*
 * Position sample with an id, color, speed, date and extra text, latitude and longitude as
 * primitive doubles, and boxed time and bty. The class has getters only and assigns no field
 * itself, so lat and lng read 0.0 and time and bty read null until filled from outside.
 */
package com.melromex.model;

public class Position {

    private String sid;
    private String color;
    private double lat;
    private double lng;
    private Long time;
    private String speed;
    private String append;
    private String date;
    private Integer bty;

    public String getAppend() {
        return append;
    }

    public Integer getBty() {
        return bty;
    }

    public String getColor() {
        return color;
    }

    public String getDate() {
        return date;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }

    public String getSid() {
        return sid;
    }

    public String getSpeed() {
        return speed;
    }

    public Long getTime() {
        return time;
    }

}
