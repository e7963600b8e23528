package com.melromex.model;

import android.graphics.Bitmap;

/**
 * One message of a broadcast conversation. d marks an entry that updates a message already held
 * (matched by uniqueId); timeChange and localPicture are screen state and are not sent.
 */
public class BroadcastDetail {

    private int id;
    private String uniqueId;
    private String type;
    private String data;
    private String title;
    private String creator;
    private Double lat;
    private Double lng;
    private Long ts;
    private int state;
    private boolean own;
    private boolean d;
    private transient boolean timeChange;
    private transient Bitmap localPicture;

    public int getId() {
        return id;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getType() {
        return type;
    }

    public String getData() {
        return data;
    }

    public String getTitle() {
        return title;
    }

    public String getCreator() {
        return creator;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }

    public Long getTs() {
        return ts;
    }

    public int getState() {
        return state;
    }

    public boolean isOwn() {
        return own;
    }

    public boolean isD() {
        return d;
    }

    public Bitmap getLocalPicture() {
        return localPicture;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public void setTs(Long ts) {
        this.ts = ts;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setD(boolean d) {
        this.d = d;
    }

    public void setTimeChange(boolean timeChange) {
        this.timeChange = timeChange;
    }

    public boolean isTimeChange() {
        return timeChange;
    }
}
