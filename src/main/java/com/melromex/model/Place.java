package com.melromex.model;

/**
 * A place (site) that tasks and check-ins refer to. placeTitle is the name of the place a team
 * member is at; right is an optional right-hand label in lists; selected is the pick state.
 */
public class Place {

    private String id;
    private String title;
    private String placeTitle;
    private String address;
    private Double lat;
    private Double lng;
    private String right;
    private boolean selected;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPlaceTitle() {
        return placeTitle;
    }

    public String getAddress() {
        return address;
    }

    public Double getLat() {
        return lat;
    }

    public Double getLng() {
        return lng;
    }

    public String getRight() {
        return right;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
