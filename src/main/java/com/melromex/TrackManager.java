/*
 * Process-wide singleton that starts and stops TrackService and forwards heartbeat and event
 * requests to it as intents carrying an "action" extra. The two init methods create the instance
 * once, persist values through TrackPreferences and then try to start tracking. Start and event
 * intents go out only when AppUtils reports availability and the stored switch flag is on.
 * Heartbeat and stop skip that check.
 */
package com.melromex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.melromex.commons.AppUtils;
import com.melromex.service.TrackService;

/**
 * Used to start and stop tracking
 */
public class TrackManager {

    /**
     * Preferences bound to the application context, so they outlive whichever activity called
     * init.
     */
    private TrackPreferences store;
    private Context context;
    private static TrackManager instance;

    private TrackManager(Context context) {
        this.context = context;
        store = new TrackPreferences(context);
    }

    public static TrackManager initWithActivity(Activity activity, String message, String trackerId, String trackerSec, String accountTitle) {
        if (instance == null) {
            synchronized (TrackManager.class) {
                if (instance == null) {
                    // Keeps the application context, so later service starts and stops go
                    // through that context rather than the activity itself.
                    instance = new TrackManager(activity.getApplicationContext());
                }
            }
        }
        // Values are committed synchronously before the start intent is sent.
        instance.store.saveAccountInfo(message, accountTitle);
        instance.store.saveTrackerCredentials(trackerId, trackerSec);
        instance.startTracking();
        return instance;
    }

    private void sendIntent(Intent intent) {
        // The switch defaults to false and is only set by TrackPreferences.saveConfig, so before
        // any config has been saved, startTracking and sendEvent do nothing.
        if (AppUtils.isAvailable(context)  && store.isSwitchOn()) {
            startServiceCompat(intent);
        }
    }

    public void startTracking() {
        Intent service = new Intent(context, TrackService.class);
        service.putExtra("action", "start");
        sendIntent(service);
    }

    public void stopTracking() {
        Intent service = new Intent(context, TrackService.class);
        // Stops the service whatever the switch flag says.
        context.stopService(service);
    }


    /**
     * Returns the TrackManager instance and starts tracking with the stored credentials.
     *
     * @param context, Activity or ApplicationContext.
     */
    public static TrackManager initWithContext(Context context) {

        if(instance == null){
            synchronized (TrackManager.class) {
                if (instance == null) {
                    instance = new TrackManager(context.getApplicationContext());
                }
            }
        }

        // Writes the already stored credentials back unchanged. These are the values from an
        // earlier initWithActivity, or null if none was ever run.
        instance.store.saveTrackerCredentials(instance.store.getTrackerId(), instance.store.getTrackerSec());
        instance.startTracking();
        return instance;
    }

    private void startServiceCompat(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O on, a service started this way must call startForeground shortly
            // after starting, or the system stops the app.
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Asks the tracking service to send a heartbeat.
     */
    public void sendHeartbeat() {
        Intent service = new Intent(context, TrackService.class);
        service.putExtra("action", "hrtb");
        // Not gated by the switch or availability check, unlike start and event requests.
        startServiceCompat(service);
    }

    /**
     *  @param eventId, event id.
     */
    public void sendEvent(int eventId){
        Intent service = new Intent(context, TrackService.class);
        service.putExtra("action", "event");
        // The event id travels as an int extra under "event".
        service.putExtra("event", eventId);
        sendIntent(service);
    }

}
