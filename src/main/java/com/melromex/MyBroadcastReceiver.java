/*
 * Answers a session request broadcast by sending the stored signed-in user, as JSON, to a fixed
 * receiver in another package. onReceive parses the EVT extra into an Event, and only
 * SHARE_SESSION leads to sendCallerBroadcast.
 */
package com.melromex;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.melromex.model.Event;
import com.melromex.model.User;

public class MyBroadcastReceiver extends BroadcastReceiver {

    /**
     * Targets an explicit component and requires receivers to hold the given permission.
     * FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach that package even if it has not been
     * started.
     */
    public void sendCallerBroadcast(Context context, String key, String value) {
        Intent intent = new Intent () ;
        intent.setAction ( "com.trackwick.caller.receiver" ) ;
        intent.putExtra (key , value);
        intent.addFlags ( Intent.FLAG_INCLUDE_STOPPED_PACKAGES ) ;
        intent.setComponent ( new ComponentName ( "com.smart.trackwick.caller" ,
                "com.smart.trackwick.caller.MyBroadcastReceiverCaller" ) ) ;
        context.sendBroadcast ( intent, "com.smart.trackwick.RECEIVE_CALLER") ;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String evt = intent.getStringExtra("EVT");
        if (evt == null) {
            return;
        }
        Event event;
        try {
            // Names that match no Event constant throw IllegalArgumentException and are ignored.
            event = Enum.valueOf(Event.class, evt);
        } catch (IllegalArgumentException e) {
            return;
        }
        if (event == Event.SHARE_SESSION) {
            SharedPreferences prefs = context.getSharedPreferences("TlpLocalPref", Context.MODE_PRIVATE);
            String userJson = prefs.getString("userpref_v1", null);
            if (userJson != null) {
                Gson gson = new Gson();
                // Parsing and re-serialising keeps only the fields the User model maps; nothing is
                // sent if no user is saved.
                User user = gson.fromJson(userJson, User.class);
                sendCallerBroadcast(context, "DATA", new Gson().toJson(user));
            }
        }
    }
}
