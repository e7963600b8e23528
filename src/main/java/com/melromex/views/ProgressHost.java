package com.melromex.views;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.melromex.trackwick.R;

/**
 * The activity that hosts fragments and dialogs: it knows whether the device is online, shows the
 * no-connection message, and ends the session (logout / onLogout).
 */
public interface ProgressHost {

    default Context getContext() {
        return this instanceof Context ? (Context) this : null;
    }

    default boolean isLoggedIn() {
        return true;
    }

    /** Ends the session; hosts that override onLogout get it from here. */
    default void logout() {
        onLogout();
    }

    /** Without a logout of its own, the host restarts the app at its launcher, which routes to login. */
    default void onLogout() {
        Context context = getContext();
        Intent launch = context != null ? context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()) : null;
        if (launch != null) {
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(launch);
        }
    }

    default boolean isConnected() {
        Context context = getContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    default void showNoConnection() {
        Context context = getContext();
        if (context != null) {
            Toast.makeText(context, context.getString(R.string.please_reconnect), Toast.LENGTH_SHORT).show();
        }
    }

    /** Asked again after a failed load: tells the user while the device is still offline. */
    default void retry() {
        if (!isConnected()) {
            showNoConnection();
        }
    }
}
