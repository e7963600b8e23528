package com.melromex.location.provider;

import android.location.LocationManager;

/**
 * Location fixes from the network (cell and Wi-Fi), for when GPS gives none; its context comes
 * with init.
 */
public class NetworkLocationProvider extends GpsLocationProvider {

    public NetworkLocationProvider() {
        super(null);
    }

    @Override
    protected String getProviderName() {
        return LocationManager.NETWORK_PROVIDER;
    }
}
