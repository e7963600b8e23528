/*
 * Listener for connection outcomes: connected with a Bundle, suspended with an int code, or failed
 * with a Play services ConnectionResult.
 */
package com.melromex.logging;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public interface ConnectionListener {

    void onConnected(Bundle bundle);

    void onConnectionSuspended(int i);

    void onConnectionFailed(ConnectionResult connectionResult);

}
