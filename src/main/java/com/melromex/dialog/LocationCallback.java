/*
 * A single callback that delivers a location fix with its transaction, index, text and capture
 * context.
 */
package com.melromex.dialog;

import android.location.Location;

import com.melromex.callbacks.LocationNamedCallback;

public interface LocationCallback {
    void onLocationReady(Location loc, LocationNamedCallback location, String transactionId, Integer index, String transText, boolean isCapture);
}
