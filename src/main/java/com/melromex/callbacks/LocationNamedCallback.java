/*
 * Defines a listener that receives a Location, a name and a boxed Integer type.
 */
package com.melromex.callbacks;

import android.location.Location;

public interface LocationNamedCallback {
    void onLocationNamed(Location location, String name, Integer type);
}
