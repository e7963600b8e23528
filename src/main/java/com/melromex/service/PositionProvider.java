package com.melromex.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationManagerCompat;

import com.melromex.Position;
import com.melromex.TrackPreferences;

/**
 * Turns a fix into a tracking sample: the fix with the device state (battery, charging, GPS,
 * notifications, signal, location mode) and the tracker identity from TrackPreferences. While
 * started it follows the phone's signal strength.
 */
public class PositionProvider {

    /**
     * The signal level last reported, 0 (none) to 4 (great); also sent as the "signal" request
     * header.
     */
    public static int signalStrength;

    private final Context context;
    private final TrackPreferences store;
    private final TelephonyManager telephonyManager;
    private PhoneStateListener signalListener;

    public PositionProvider(Context context, TrackPreferences store) {
        this.context = context;
        this.store = store;
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Must be called on a thread with a looper (the listener is built there).
     */
    public void start() {
        if (telephonyManager != null && signalListener == null) {
            signalListener = new PhoneStateListener() {
                @Override
                public void onSignalStrengthsChanged(SignalStrength strength) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        signalStrength = strength.getLevel();
                    }
                }
            };
            try {
                telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            } catch (SecurityException ignored) {
            }
        }
    }

    public void stop() {
        if (signalListener != null) {
            telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_NONE);
            signalListener = null;
        }
    }

    /**
     * A sample of location (null for a heartbeat or an event without a fix). ds is the distance in
     * metres from the previous sample and spd the speed in m/s derived from it. The location mode
     * is kept, so each sample also carries the mode of the sample before.
     */
    public Position create(Location location, String event, long ds, float spd, boolean tracking) {
        double battery = -1;
        int charging = 0;
        Intent status = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (status != null) {
            int level = status.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = status.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            if (level >= 0 && scale > 0) {
                battery = level * 100.0 / scale;
            }
            charging = status.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0 ? 1 : 0;
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        int gps = locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? 1 : 0;
        int isN = NotificationManagerCompat.from(context).areNotificationsEnabled() ? 1 : 0;
        int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, -1);
        int previousMode = store.getLocationMode();
        if (mode != previousMode) {
            store.saveLocationMode(mode);
        }
        Position position = new Position(location, battery, signalStrength, store.getTrackerId(), store.getTrackerSec(),
                charging, gps, isN, event, spd, store.getTrackerSid(), mode, ds, -1, previousMode);
        position.setTracking(tracking);
        return position;
    }
}
