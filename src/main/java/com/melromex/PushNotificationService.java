/*
 * Receives push messages, acts only on those whose employee id matches the signed-in employee, and
 * stores refreshed push tokens. onMessageReceived captures the application object that handleData
 * uses for the match. For a matching message with a command, it may show a notification, then
 * initializes tracking and requests any callback address given in the clb field.
 */
package com.melromex;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melromex.commons.TrackApplication;
import com.melromex.model.Push;
import com.melromex.network.ApiClient;
import com.melromex.push.PushNotifier;
import com.melromex.trackwick.R;

import java.util.Map;

public class PushNotificationService extends FirebaseMessagingService {
    private static final String TAG = PushNotificationService.class.getSimpleName();
    public static String KEY_COMMAND = "tlk-cmd";
    public static String KEY_CLB = "clb";
    public static String KEY_EMP_ID = "tlk_emp_id";
    public TrackApplication app;
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = "From: " + remoteMessage.getFrom();
        String data = "Notification Message Body: " + remoteMessage.getNotification();
        // app must be set before handleData runs, because a null app is treated as a non-match.
        app = (TrackApplication) getApplicationContext();
        handleData(remoteMessage.getData());
    }

    @Override
    public void onNewToken(String s) {
        String out = "Refreshed token: " + s;

        SharedPreferences prefs = getApplicationContext().getSharedPreferences("TlpLocalPref", MODE_PRIVATE);
        // commit writes the token under the push key synchronously.
        prefs.edit().putString("push", s).commit();
    }

    public void showNotification(Map<String, String> data) {
        Push push = new Push(data);
        PushNotifier notifier = new PushNotifier(getApplicationContext(), R.drawable.icon_notification,
                push, ((TrackApplication) getApplication()).getPushConfig());
        notifier.show();
    }

    public void handleData(Map<String, String> data) {
        try {
            if (data != null) {
                String tlkId = data.get(KEY_EMP_ID);
                // Only handle messages addressed to the signed-in user
                if (tlkId != null && app != null && app.getEmployee() != null && app.getEmployee().getId().equalsIgnoreCase(tlkId)) {
                    String command = data.get(KEY_COMMAND);
                    if (command != null) {
                        // Only the push command shows a notification, but any non-null command
                        // still runs the steps below.
                        switch (command) {
                            case "push":
                                showNotification(data);
                                break;
                        }
                        try {
                            // Initialization failures are swallowed, so the clb request still goes
                            // out.
                            TrackManager.initWithContext(getApplicationContext());
                        } catch (Exception e) {
                        }
                        String clb = data.get(KEY_CLB);
                        if (clb != null) {
                            // The clb value is passed unchanged to ApiClient.getAsync.
                            ApiClient.getInstance(getApplicationContext()).getAsync(clb, getApplicationContext());
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while handling is logged and the message is dropped.
            Log.e(TAG, "Failed to handle push message", e);
        }
    }
}
