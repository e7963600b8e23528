/*
 * Mutable record of one punch event: identifiers, timestamp and offset, state, coordinates, device
 * and platform, battery level, comment and photo. Each field has its own getter and setter, and no
 * method depends on another.
 */
package com.melromex.model;

public class Punch {
    private String id;
    private String iden;
    /**
     * Primitive long, so an unset punch time reads 0 rather than null; offset behaves the same
     * way.
     */
    private long punchTime;
    private long offset;
    private String punchState;
    /**
     * Boxed so that a missing coordinate can stay null here and in lng, unlike battery, which
     * defaults to 0.0.
     */
    private Double lat;
    private Double lng;
    private String device;
    private String platform;
    /**
     * Primitive double, so a record whose battery was never set reports 0.0, which cannot be told
     * apart from a real zero.
     */
    private double battery;
    private String comment;
    private String photo;

    public double getBattery() {
        return battery;
    }

    public String getComment() {
        return comment;
    }

    public String getDevice() {
        return device;
    }

    public String getId() {
        return id;
    }

    public String getIden() {
        return iden;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }

    public long getOffset() {
        return offset;
    }

    public String getPhoto() {
        return photo;
    }

    public String getPlatform() {
        return platform;
    }

    public String getPunchState() {
        return punchState;
    }

    public long getPunchTime() {
        return punchTime;
    }

    public void setBattery(double battery) {
        this.battery = battery;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIden(String iden) {
        this.iden = iden;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setPunchState(String punchState) {
        this.punchState = punchState;
    }

    public void setPunchTime(long punchTime) {
        this.punchTime = punchTime;
    }
}
