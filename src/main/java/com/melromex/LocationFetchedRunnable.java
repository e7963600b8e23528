package com.melromex;

import android.location.Location;

import com.melromex.callbacks.FollowUpLocationCallback;
import com.melromex.dialog.PlaceSearchDialog;
import com.melromex.response.GeoData;

/**
 * Hands a fetched location on, on the UI thread: to the callback when there is one, otherwise to
 * the place picker, opened at the location in the mode given by the request code.
 */
public class LocationFetchedRunnable implements Runnable {

    private final BaseActivity activity;
    private final Location location;
    private final int requestCode;
    private final FollowUpLocationCallback callback;

    public LocationFetchedRunnable(BaseActivity activity, Location location, int requestCode, FollowUpLocationCallback callback) {
        this.activity = activity;
        this.location = location;
        this.requestCode = requestCode;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (callback != null) {
            callback.onFollowUpLocated(null, location);
            return;
        }
        GeoData geoData = new GeoData(location.getLatitude(), location.getLongitude(), null);
        PlaceSearchDialog dialog = PlaceSearchDialog.getInstance(geoData, activity, requestCode, null, null);
        if (!dialog.isAdded()) {
            dialog.show(activity.getSupportFragmentManager(), "place_map");
        }
    }
}
