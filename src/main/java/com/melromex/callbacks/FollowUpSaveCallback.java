/*
 * Defines a listener receiving a FollowUp, a Location and a HashMap of string keys to string
 * values.
 */
package com.melromex.callbacks;

import android.location.Location;

import com.melromex.model.FollowUp;

import java.util.HashMap;

public interface FollowUpSaveCallback {
    void onFollowUpSaved(FollowUp followUp, Location location, HashMap<String, String> hashMap);
}
