package com.melromex.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.melromex.LocationChangeListener;
import com.melromex.ManagerFactory;
import com.melromex.Position;
import com.melromex.PositionJson;
import com.melromex.TrackPreferences;
import com.melromex.commons.TrackApplication;
import com.melromex.location.LocationProvider;
import com.melromex.location.config.LocationPriority;
import com.melromex.location.provider.GpsLocationProvider;
import com.melromex.location.provider.NetworkLocationProvider;
import com.melromex.model.ApiURL;
import com.melromex.model.AppConfigResponse;
import com.melromex.model.ConfigResponse;
import com.melromex.network.ApiClient;
import com.melromex.response.GenericResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background location tracking, started by TrackManager with an "action" extra: "start" tracks
 * while the TrackPreferences "sw" switch is on, "hrtb" sends a heartbeat, "event" records the
 * event id given as "event" and uploads at once. Fixes come from the GPS provider (the network
 * one when "src" is 1). A fix is kept when it is accurate to ACCURACY metres and lies "distance"
 * metres or "td" seconds from the last kept one; the others are counted as discarded. Kept
 * samples wait in TrackingDbHelper and go up "batches" at a time once that many wait, and all of
 * them after each heartbeat (every HEARTBEAT seconds) and each event. Uploads and heartbeats are
 * signed as the tracker (TRACKER-ID, TRACKER-SID) and go to the URLs the app config names for
 * TRACK_URL and HEARTBEAT_URL.
 */
public class TrackService extends Service implements LocationChangeListener {

    static final String TRACK_URL = "sdk/track";
    static final String HEARTBEAT_URL = "sdk/heartbeat";
    private static final String CHANNEL_ID = "tracking";
    private static final int NOTIFICATION_ID = 7001;

    private TrackPreferences store;
    private TrackingDbHelper db;
    private PositionProvider positionProvider;
    private ManagerFactory.ProviderHandle handle;
    private ExecutorService executor;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean tracking;
    private volatile boolean destroyed;
    /**
     * The last kept fix, for the distance and time rules; read and written on the executor only.
     */
    private Location lastLocation;
    /**
     * Fixes dropped for accuracy since the last upload, sent with the next batch as "discard".
     */
    private long discarded;

    private final Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            if (!destroyed) {
                executor.execute(TrackService.this::sendHeartbeat);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        store = new TrackPreferences(this);
        db = TrackingDbHelper.getInstance(this);
        positionProvider = new PositionProvider(this, store);
        positionProvider.start();
        executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // TrackManager starts this with startForegroundService on O+, which needs this promptly.
        startForegroundCompat();
        // After the process died the system restarts the service without an intent: track again.
        String action = intent != null ? intent.getStringExtra("action") : "start";
        if ("hrtb".equals(action)) {
            handler.removeCallbacks(heartbeatTask);
            heartbeatTask.run();
        } else if ("event".equals(action)) {
            final int eventId = intent.getIntExtra("event", 0);
            executor.execute(() -> recordEvent(eventId));
        } else {
            startTracking();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        handler.removeCallbacks(heartbeatTask);
        stopTracking();
        positionProvider.stop();
        executor.shutdown();
        super.onDestroy();
    }

    /**
     * Tracks while the switch is on and a tracker is set, with a heartbeat HEARTBEAT seconds from
     * now; otherwise stops tracking and ends the service.
     */
    private void startTracking() {
        if (destroyed) {
            return;
        }
        if (!store.isSwitchOn() || store.getTrackerId() == null) {
            stopTracking();
            stopSelf();
            return;
        }
        if (handle == null) {
            LocationProvider provider = store.getSource() == 1 ? new NetworkLocationProvider() : new GpsLocationProvider(this);
            handle = ManagerFactory.create(this).createHandle(provider, LocationPriority.STANDARD);
            handle.start(this);
            tracking = true;
        }
        handler.removeCallbacks(heartbeatTask);
        handler.postDelayed(heartbeatTask, store.getHeartbeat() * 1000L);
    }

    private void stopTracking() {
        tracking = false;
        if (handle != null) {
            handle.stop();
            handle = null;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null && !destroyed) {
            executor.execute(() -> onFix(location));
        }
    }

    /**
     * Keeps the fix when it passes the accuracy, distance and time rules, then uploads full
     * batches.
     */
    void onFix(Location location) {
        if (location.hasAccuracy() && location.getAccuracy() > store.getAccuracy()) {
            discarded++;
            return;
        }
        long ds = 0;
        float spd = 0;
        if (lastLocation != null) {
            float distance = lastLocation.distanceTo(location);
            long elapsed = location.getTime() - lastLocation.getTime();
            if (distance < store.getDistance() && elapsed < store.getTrackingDelay() * 1000L) {
                return;
            }
            ds = Math.round(distance);
            spd = elapsed > 0 ? distance * 1000f / elapsed : 0;
        }
        if (db.insertPosition(positionProvider.create(location, null, ds, spd, true))) {
            lastLocation = location;
        }
        uploadPositions(apiUrl(TRACK_URL), false);
    }

    private void recordEvent(int eventId) {
        db.insertPosition(positionProvider.create(lastLocation, String.valueOf(eventId), 0, 0, tracking));
        uploadPositions(apiUrl(TRACK_URL), true);
    }

    /**
     * Sends the device state as a one-sample batch. The answer is the tracker's config: when valid
     * it is stored, with the session id it gives, and tracking then follows its "sw" switch. The
     * waiting samples go up after it.
     */
    private void sendHeartbeat() {
        String url = apiUrl(HEARTBEAT_URL);
        if (url != null && store.getTrackerId() != null) {
            Position state = positionProvider.create(lastLocation, null, 0, 0, tracking);
            String json = PositionJson.buildBatchJson(Collections.singletonList(state), discarded);
            try {
                ConfigResponse config = ConfigResponse.newObject(ApiClient.getInstance(this)
                        .postWithLongTimeout(url, json, store.getTrackerId(), store.getTrackerSid()));
                if (config != null && config.isS()) {
                    store.saveConfig(config);
                    if (config.getSid() != null) {
                        store.saveTrackerSid(config.getSid());
                    }
                }
            } catch (IOException | RuntimeException e) {
                Log.e("TrackService", "Heartbeat failed", e);
            }
        }
        uploadPositions(apiUrl(TRACK_URL), true);
        handler.post(this::startTracking);
    }

    /**
     * Uploads the waiting samples to url, oldest first, "batches" to a request: only full batches,
     * or the rest as well when force is set. A batch the server accepts is deleted; the first one
     * that fails ends the run and stays for the next. Returns how many samples went up.
     */
    int uploadPositions(String url, boolean force) {
        int batch = Math.max(1, store.getBatches());
        int uploaded = 0;
        while (url != null) {
            int waiting = db.getCount();
            if (waiting == 0 || (waiting < batch && !force)) {
                break;
            }
            List<Position> positions = db.getPositions(batch);
            if (positions.isEmpty() || !post(url, PositionJson.buildBatchJson(positions, discarded))) {
                break;
            }
            db.deletePositions(positions);
            discarded = 0;
            uploaded += positions.size();
        }
        return uploaded;
    }

    private boolean post(String url, String json) {
        try {
            String body = ApiClient.getInstance(this).postWithLongTimeout(url, json, store.getTrackerId(), store.getTrackerSid());
            GenericResponse response = new Gson().fromJson(body, GenericResponse.class);
            return response != null && response.isS();
        } catch (IOException | RuntimeException e) {
            Log.e("TrackService", "Upload failed", e);
            return false;
        }
    }

    /**
     * The URL the app config names for key (TrackApplication restores the config it last had when
     * the process starts, so a service restarted on its own has it too).
     */
    private String apiUrl(String key) {
        AppConfigResponse config = ((TrackApplication) getApplication()).getAppConfig();
        ApiURL api = config != null && config.getUrls() != null ? config.getUrls().get(key) : null;
        return api != null ? api.getUrl() : null;
    }

    private void startForegroundCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence title = store.getAccountTitle() != null
                    ? store.getAccountTitle() : getApplicationInfo().loadLabel(getPackageManager());
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW));
            int icon = getApplicationInfo().icon != 0 ? getApplicationInfo().icon : android.R.drawable.ic_menu_mylocation;
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(icon)
                    .setContentTitle(title)
                    .setContentText(store.getMessage())
                    .setOngoing(true)
                    .build();
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                } else {
                    startForeground(NOTIFICATION_ID, notification);
                }
            } catch (RuntimeException e) {
                // Without the location permission a location service may not run in the
                // foreground.
                Log.e("TrackService", "Foreground start refused", e);
            }
        }
    }
}
