/*
 * Lazily created singleton receiver that reports connectivity changes to one listener. getInstance
 * creates the instance with the first context it is given and replaces the listener on every call,
 * so only the latest caller hears onConnectivityChanged. isConnected queries the active network at
 * the moment it is called.
 */
package com.melromex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class NetworkManager extends BroadcastReceiver {
    private final static String TAG = NetworkManager.class.getSimpleName();
    private Context context;
    private ConnectivityManager connectivityManager;
    private static NetworkManager instance;

    public NetworkManager() {
    }

    /**
     * Keeps the context for unregister and caches the ConnectivityManager for isConnected.
     */
    public NetworkManager(Context context) {
        this.context = context;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static NetworkManager getInstance(final Context context, final ConnectivityListener listener) {
        if (instance == null) {
            // Checks twice so that concurrent first calls build a single instance; contexts passed
            // on later calls are ignored.
            synchronized (ConnectivityListener.class) {
                if (instance == null) {
                    instance = new NetworkManager(context);
                }
            }
        }
        // Overwrites any earlier listener, and passing null stops callbacks.
        instance.listener = listener;
        return instance;
    }

    public boolean isConnected() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public void unregister() {
        // Unregisters from LocalBroadcastManager using the context stored at creation.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    private ConnectivityListener listener;
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Reports the state read when the broadcast arrives, not any value from the intent extras.
        if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            if (listener != null) {
                boolean isOnline = isConnected();
                String message = "network " + (isOnline ? "on" : "off");
                listener.onConnectivityChanged(isOnline);
            }
        }
    }

    public interface ConnectivityListener {
        void onConnectivityChanged(boolean isOnline);
    }
}
