/*
 * Holds one picture record, built either from inline data (type, data, imgId) or from a remote
 * reference with location and time (type, url, geo, time, imgId). Equality and hashing use only
 * data and type. Two records with the same data and type are equal even when url, geo, time or
 * imgId differ, and hash-based collections treat them as the same key.
 */
package com.melromex.model;

public class PictureData {

    private int type;
    private String data;

    private String url;
    private Geo geo;
    private Long time;
    private String imgId;


    public PictureData(int type, String data, String imgId) {
        this.type = type;
        this.data = data;
        this.imgId = imgId;
    }

    public PictureData(int type, String url, Geo geo, Long time, String imgId) {
        this.type = type;
        this.url = url;
        this.geo = geo;
        this.time = time;
        this.imgId = imgId;
    }

    /**
     * Requires an exact class match, so a subclass instance is never equal to a PictureData; null
     * data on both sides counts as a match.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (PictureData.class != obj.getClass()) return false;
        PictureData other = (PictureData) obj;
        if (data == null) {
            if (other.data != null) return false;
        } else if (!data.equals(other.data)) return false;
        if (type != other.type) return false;
        return true;
    }

    public String getData() {
        return data;
    }

    public Geo getGeo() {
        return geo;
    }

    public String getImgId() {
        return imgId;
    }

    public Long getTime() {
        return time;
    }

    public int getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Mixes the same two fields that equals checks; for example, null data and type 2 give
     * 31*1+0=31, then 31*31+2=963.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((data == null) ? 0 : data.hashCode());
        result = prime * result + type;
        return result;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setGeo(Geo geo) {
        this.geo = geo;
    }

    public void setImgId(String imgId) {
        this.imgId = imgId;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
