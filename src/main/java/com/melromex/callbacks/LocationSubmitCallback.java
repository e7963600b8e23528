/*
 * Defines a listener with two submit methods: one carries a location, note, image, offline-sync
 * flag and GPS flag; the other carries a location, note, GPS flag and type string.
 */
package com.melromex.callbacks;

import android.location.Location;

import com.melromex.model.MulImageData;

public interface LocationSubmitCallback {
    void onLocationDataSubmitted(Location location, String moodNote, MulImageData mulImageData,
                                 boolean offlineSync, boolean isGps);
    void onLocationNoteSubmitted(Location location, String moodNote, boolean isGps, String type);
}
