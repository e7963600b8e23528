/*
 * Extends the status fields with many strings, two Place values, boxed numbers and flags,
 * primitive flags, two int filters and several lists. The class has only getters, so within it
 * every field keeps its declared start: object fields null, primitive flags false, speedFilter
 * 100, stopFilter 30 and each list empty. It shares its simple name with
 * com.melromex.model.Manpower, which ManpowerResponse uses, so imports must pick the intended one.
 */
package com.melromex.response;

import com.melromex.model.KeyValue;
import com.melromex.model.Place;
import com.melromex.model.TabResponse;
import com.melromex.model.Tags;
import com.melromex.model.TopBarMenu;

import java.util.ArrayList;
import java.util.List;

public class Manpower extends GenericResponse {
    private String color, number, id, doj, dob, role, email, imei, title, addr, gender, parentName,
            statusColor, lastGPS, last, status, bgrp;
    /**
     * Two fields of the same Place type; geoDataP and geoData are independent, and each may be
     * null.
     */
    private Place geoDataP, geoData;
    private String thumb, shareDesc, signal_l, battery_l;
    private Long ain;
    /**
     * Boxed Integers, null by default, held apart from the string fields battery_l and signal_l.
     */
    private Integer battery, signal;
    private PunchOutButton punchOutButton;
    /**
     * The fully qualified name selects the model package's GeoData rather than the GeoData that
     * GeoFence in this package uses without an import.
     */
    private com.melromex.model.GeoData homeLocation;
    /**
     * Boxed Booleans: each getter can return null, so unboxing one without a null check throws a
     * NullPointerException.
     */
    private Boolean track, controlTrack, manpower, autoPunchOutDisable;
    private List<com.melromex.model.GeoData> markers = new ArrayList<>();
    private List<TabResponse> tabs = new ArrayList<>();
    /**
     * These six primitive flags default to false.
     */
    private boolean batteryChart, rl, unlockImei, unlockPunch, traffic, filterLimitor;
    /**
     * Both filters start nonzero, so within this class getSpeedFilter returns 100 and
     * getStopFilter returns 30, never 0.
     */
    private int speedFilter = 100, stopFilter = 30;
    private List<KeyValue> expPayment = new ArrayList<>();
    /**
     * A nested list: each element of topBar is itself a list of TopBarMenu items.
     */
    private List<List<TopBarMenu>> topBar = new ArrayList<>();
    private List<Tags> tags = new ArrayList<>();

    public String getAddr() {
        return addr;
    }

    public Long getAin() {
        return ain;
    }

    public Boolean getAutoPunchOutDisable() {
        return autoPunchOutDisable;
    }

    public Integer getBattery() {
        return battery;
    }

    public String getBattery_l() {
        return battery_l;
    }

    public String getBgrp() {
        return bgrp;
    }

    public String getColor() {
        return color;
    }

    public Boolean getControlTrack() {
        return controlTrack;
    }

    public String getDob() {
        return dob;
    }

    public String getDoj() {
        return doj;
    }

    public String getEmail() {
        return email;
    }

    public List<KeyValue> getExpPayment() {
        return expPayment;
    }

    public String getGender() {
        return gender;
    }

    public Place getGeoData() {
        return geoData;
    }

    public Place getGeoDataP() {
        return geoDataP;
    }

    public com.melromex.model.GeoData getHomeLocation() {
        return homeLocation;
    }

    public String getId() {
        return id;
    }

    public String getImei() {
        return imei;
    }

    public String getLast() {
        return last;
    }

    public String getLastGPS() {
        return lastGPS;
    }

    public Boolean getManpower() {
        return manpower;
    }

    public List<com.melromex.model.GeoData> getMarkers() {
        return markers;
    }

    public String getNumber() {
        return number;
    }

    public String getParentName() {
        return parentName;
    }

    public PunchOutButton getPunchOutButton() {
        return punchOutButton;
    }

    public String getRole() {
        return role;
    }

    public String getShareDesc() {
        return shareDesc;
    }

    public Integer getSignal() {
        return signal;
    }

    public String getSignal_l() {
        return signal_l;
    }

    public int getSpeedFilter() {
        return speedFilter;
    }

    public String getStatus() {
        return status;
    }

    public String getStatusColor() {
        return statusColor;
    }

    public int getStopFilter() {
        return stopFilter;
    }

    public List<TabResponse> getTabs() {
        return tabs;
    }

    public List<Tags> getTags() {
        return tags;
    }

    public String getThumb() {
        return thumb;
    }

    public String getTitle() {
        return title;
    }

    public List<List<TopBarMenu>> getTopBar() {
        return topBar;
    }

    public Boolean getTrack() {
        return track;
    }

    public boolean isBatteryChart() {
        return batteryChart;
    }

    public boolean isFilterLimitor() {
        return filterLimitor;
    }

    public boolean isRl() {
        return rl;
    }

    public boolean isTraffic() {
        return traffic;
    }

    public boolean isUnlockImei() {
        return unlockImei;
    }

    public boolean isUnlockPunch() {
        return unlockPunch;
    }
}
