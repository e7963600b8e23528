/*
 * Pairs a LatLng position with an int color and an sid string in public, writable fields.
 */
package com.melromex.model;

import com.google.android.gms.maps.model.LatLng;

public class DrawPlayBack {

    public LatLng position;
    public int color;
    public String sid;

    public DrawPlayBack(LatLng position, int color, String sid) {
        this.color = color;
        this.position = position;
        this.sid = sid;
    }

}
