/*
 * Data for one chat message: its type and timestamp, optional coordinates, text or picture, sender
 * flag, a state value, a unique id and an in-memory Bitmap. The single constructor sets eleven of
 * the twelve fields, leaving timeChange false. Most fields can be changed later through setters,
 * but localPicture cannot.
 */
package com.melromex.model;

import android.graphics.Bitmap;

public class ChatDetails {
    private String type;
    private Long ts;
    /**
     * Boxed Double, so coordinates may be null; unboxing getLat() or getLng() into a double while
     * null throws NullPointerException.
     */
    private Double lat;
    private Double lng;
    private int rt;
    private boolean sender;
    private String text;
    /**
     * Not a constructor parameter: it starts false and changes only through setTimeChange.
     */
    private boolean timeChange;
    private String picture;
    /**
     * The initialiser is always overwritten, because the only constructor assigns state from its
     * argument.
     */
    private int state = 0;
    private String uniqueId;
    /**
     * Holds a decoded Android Bitmap in memory alongside the picture string; it has a getter but
     * no setter, so it keeps the value given at construction.
     */
    private Bitmap localPicture;

    /**
     * Takes every field except timeChange in declaration order; the boxed ts, lat and lng may be
     * passed as null.
     */
    public ChatDetails(String type, Long ts, Double lat, Double lng, int rt, boolean sender, String text, String picture, int state,
                       String uniqueId, Bitmap localPicture) {
        this.type = type;
        this.ts = ts;
        this.lat = lat;
        this.lng = lng;
        this.rt = rt;
        this.sender = sender;
        this.text = text;
        this.picture = picture;
        this.state = state;
        this.uniqueId = uniqueId;
        this.localPicture = localPicture;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }

    public Bitmap getLocalPicture() {
        return localPicture;
    }

    public String getPicture() {
        return picture;
    }

    public int getRt() {
        return rt;
    }

    public int getState() {
        return state;
    }

    public String getText() {
        return text;
    }

    public Long getTs() {
        return ts;
    }

    public String getType() {
        return type;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public boolean isSender() {
        return sender;
    }

    public boolean isTimeChange() {
        return timeChange;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public void setRt(int rt) {
        this.rt = rt;
    }

    public void setSender(boolean sender) {
        this.sender = sender;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTimeChange(boolean timeChange) {
        this.timeChange = timeChange;
    }

    public void setTs(Long ts) {
        this.ts = ts;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }
}
