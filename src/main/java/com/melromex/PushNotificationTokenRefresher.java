/*
 * Stores each refreshed push token under the same push key that PushNotificationService writes,
 * using an asynchronous apply rather than commit.
 */
package com.melromex;

import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;

public class PushNotificationTokenRefresher extends FirebaseMessagingService {
    private static final String TAG = PushNotificationTokenRefresher.class.getSimpleName();
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);
        String out = "Refreshed token: " + s;
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("TlpLocalPref", MODE_PRIVATE);
        prefs.edit().putString("push", s).apply();
    }
}
