/*
 * Runnable that opens the place search dialog centred on a given location, passing the type and
 * the refresh callback through unchanged. It shows a fragment, so run it on the main thread.
 */
package com.melromex;

import android.location.Location;

import com.melromex.callbacks.RefreshCallback;
import com.melromex.dialog.PlaceSearchDialog;
import com.melromex.response.GeoData;

class PlaceMapTask implements Runnable {

    final BaseActivity activity;
    final Location location;
    final int type;
    final RefreshCallback callback;

    PlaceMapTask(BaseActivity activity, Location location, int type, RefreshCallback callback) {
        this.activity = activity;
        this.location = location;
        this.type = type;
        this.callback = callback;
    }

    @Override
    public void run() {

        // location must be non-null. The third GeoData argument is left null.
        GeoData data = new GeoData(location.getLatitude(), location.getLongitude(), null);

        PlaceSearchDialog dialog = PlaceSearchDialog.getInstance(data, activity, type, callback, null);

        // Skips a second show when the returned dialog is already attached to a fragment manager.
        if (!dialog.isAdded()) {
            dialog.show(activity.getSupportFragmentManager(), "place_map");
        }
    }
}
