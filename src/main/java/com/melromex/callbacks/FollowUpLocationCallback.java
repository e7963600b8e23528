/*
 * Defines a listener that receives a FollowUp model paired with an Android Location.
 */
package com.melromex.callbacks;

import android.location.Location;

import com.melromex.model.FollowUp;

public interface FollowUpLocationCallback {
    void onFollowUpLocated(FollowUp followUp, Location location);
}
