/*
 * Adapts a Manpower to the maps-utils ClusterItem interface so it can be clustered on a Google
 * map.
 */
package com.melromex.model;

import com.google.android.gms.maps.model.LatLng;

import com.google.maps.android.clustering.ClusterItem;

public class ClusterView implements ClusterItem {
    private Manpower manpower;
    private LatLng position;

    public ClusterView(Manpower manpower) {
        this.manpower = manpower;
        // Copies latitude and longitude once; a null manpower or null geo data throws
        // NullPointerException here.
        this.position = new LatLng(manpower.getGeoData().getLat(),
                manpower.getGeoData().getLng());
    }

    public Manpower getManpower() {
        return manpower;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    // ClusterItem also asks for a title and snippet; the markers carry none.
    @Override
    public String getTitle() {
        return null;
    }

    @Override
    public String getSnippet() {
        return null;
    }

    public void setManpower(Manpower manpower) {
        this.manpower = manpower;
    }

    /**
     * setManpower leaves position untouched, so call this as well when the new manpower sits
     * elsewhere.
     */
    public void setPosition(LatLng position) {
        this.position = position;
    }
}
