/*
 * Callback that receives each new Location through its single method.
 */
package com.melromex;

import android.location.Location;

public interface LocationChangeListener {

    void onLocationChanged(Location location);

}
