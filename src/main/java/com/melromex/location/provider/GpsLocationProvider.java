package com.melromex.location.provider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.melromex.LocationChangeListener;
import com.melromex.location.LocationProvider;
import com.melromex.location.config.LocationPriority;
import com.melromex.logging.Logger;

/**
 * Location fixes from the device's GPS, delivered on the main thread until stop is called.
 */
public class GpsLocationProvider implements LocationProvider, LocationListener {

    private Context context;
    private Logger logger;
    private LocationManager locationManager;
    private LocationChangeListener listener;

    public GpsLocationProvider(Context context) {
        this.context = context;
    }

    protected String getProviderName() {
        return LocationManager.GPS_PROVIDER;
    }

    @Override
    public void init(Context context, Logger logger) {
        if (this.context == null) {
            this.context = context;
        }
        this.logger = logger;
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void start(LocationChangeListener listener, LocationPriority priority, boolean active) {
        this.listener = listener;
        try {
            locationManager.requestLocationUpdates(getProviderName(), priority.interval, priority.distance, this, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            logger.logException(e, "Location updates from %s could not start", getProviderName());
        }
    }

    @Override
    public void stop() {
        listener = null;
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
