package com.melromex.request;

import java.util.HashMap;

/**
 * A customer or lead to create or update: contact details, location, photo and tag values.
 */
public class EmpCustomerRequest {

    private String name;
    private String email;
    private String mobile;
    private String address;
    private Double lat;
    private Double lng;
    private String thumb;
    private HashMap<String, String> tags;

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }

    public String getAddress() {
        return address;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public void setTags(HashMap<String, String> tags) {
        this.tags = tags;
    }
}
