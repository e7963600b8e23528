/*
 * Wraps the "TRACK" shared preferences file, which holds tracker credentials, session id, account
 * text and the tracking config received from the server. Each getter returns a fixed default when
 * its key is absent. Every save method writes through one shared editor and commits synchronously.
 * saveConfig and saveAccountInfo both write nMsg and ACCOUNT, so whichever ran last wins.
 */
package com.melromex;

import android.content.Context;
import android.content.SharedPreferences;

import com.melromex.model.ConfigResponse;

public class TrackPreferences {

    /**
     * Static, so each new TrackPreferences rebinds both fields for every instance, and the context
     * passed last wins.
     */
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;

    public TrackPreferences(Context context) {
        int mode = Context.MODE_MULTI_PROCESS;
        prefs = context.getSharedPreferences("TRACK", mode);
        editor = prefs.edit();
    }

    public void saveTrackerCredentials(String trackerId, String trackerSec) {
        editor.putString("TRACKER-ID", trackerId);
        editor.putString("TRACKER-SEC", trackerSec);
        // commit() blocks until the write finishes; its boolean result is ignored here and in the
        // other save methods.
        editor.commit();
    }

    public void saveAccountInfo(String message, String accountTitle){
        editor.putString("nMsg", message);
        editor.putString("ACCOUNT", accountTitle);
        editor.commit();
    }

    /**
     * The defaults here and in the getters below (5, 10, 60 and so on) apply until saveConfig or
     * the matching save method writes a value.
     */
    public int getBatches() {
        return prefs.getInt("batches", 5);
    }

    public int getDistance() {
        return prefs.getInt("distance", 10);
    }

    public int getHeartbeat() {
        return prefs.getInt("HEARTBEAT", 60);
    }

    public int getGpsState() {
        return prefs.getInt("GPS_STATE", -3);
    }

    public int getLocationMode(){
       return prefs.getInt("lMode", -10);
    }

    public String getTrackerSid(){
        return prefs.getString("TRACKER-SID", null);
    }

    public int getSource() {
        return prefs.getInt("src", 0);
    }

    public int getTrackingDelay() {
        return prefs.getInt("td", 60);
    }

    public String getTrackerId() {
        return prefs.getString("TRACKER-ID", null);
    }

    public String getTrackerSec() {
        return prefs.getString("TRACKER-SEC", null);
    }

    /**
     * False until saveConfig stores true. TrackManager uses this flag to gate service start and
     * event intents.
     */
    public boolean isSwitchOn() {
        return prefs.getBoolean("sw", false);
    }

    public String getAccountTitle() {
        return prefs.getString("ACCOUNT", null);
    }

    public String getMessage() {
        return prefs.getString("nMsg", null);
    }


    /**
     * All ten values are written in one commit, replacing any account text saved earlier by
     * saveAccountInfo.
     */
    public void saveConfig(ConfigResponse resp) {
        editor.putInt("batches", resp.getBatch());
        editor.putInt("distance", resp.getDistance());
        editor.putInt("HEARTBEAT", resp.getHrtb());
        editor.putInt("ACCURACY", resp.getAcc());
        editor.putBoolean("notification", resp.isN());
        editor.putBoolean("sw", resp.isSw());
        editor.putInt("td", resp.getTd());
        editor.putInt("src", resp.getSrc());
        editor.putString("nMsg", resp.getnMsg());
        editor.putString("ACCOUNT", resp.getAccountTitle());
        editor.commit();
    }

    public void saveLocationMode(int locationMode){
        editor.putInt("lMode", locationMode);
        editor.commit();
    }

    public int getAccuracy() {
        return prefs.getInt("ACCURACY", 100);
    }


    /**
     * Also removes the credentials and the switch flag, so TrackManager will not start the service
     * again until a config is saved.
     */
    public void clearAll() {
        editor.clear();
        editor.commit();
    }

    public void saveTrackerSid(String trackerSid) {
        editor.putString("TRACKER-SID", trackerSid);
        editor.commit();
    }


    public void saveGpsState(int state) {
        editor.putInt("GPS_STATE", state);
        editor.commit();
    }

}
