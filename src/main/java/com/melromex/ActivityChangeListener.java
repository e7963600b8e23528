/*
 * Callback that receives each newly detected user activity from Play services.
 */
package com.melromex;

import com.google.android.gms.location.DetectedActivity;

public interface ActivityChangeListener {
        void onActivityChanged(DetectedActivity activity);
}
