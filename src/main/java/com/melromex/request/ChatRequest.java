/*
 * Collects the fields of one chat message through setters; only uniqueId can be read back, so
 * every other field is write-only from Java code.
 */
package com.melromex.request;

public class ChatRequest {
    /**
     * Declared boxed, but setLat and setLng take primitive doubles, so these stay null only until
     * first set and can never be reset to null.
     */
    private Double lat;
    private Double lng;
    private String picture;
    private String r;
    private int rt;
    private String text;
    private String type;
    private Long ts;
    private String uniqueId;

    public String getUniqueId() {
        return this.uniqueId;
    }

    public void setLat(double d) {
        this.lat = d;
    }

    public void setLng(double d) {
        this.lng = d;
    }

    public void setPicture(String url) {
        this.picture = url;
    }

    public void setR(String id) {
        this.r = id;
    }

    public void setRt(int rt) {
        this.rt = rt;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }
}
