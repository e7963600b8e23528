/*
 * Static location and colour helpers. They compute great-circle distance, check for mock locations
 * with a split at API level 18, and apply hex colour codes to views.
 */
package com.melromex.helper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

public class LocationUtils {

    /**
     * Uses the haversine formula with the equatorial radius. One degree of longitude along the
     * equator gives 6378.137 × 0.0174533 ≈ 111.319 km, returned as about 111319 meters.
     */
    public static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {

        double R = 6378.137; // Radius of the Earth in KM
        double dLat = (lat2 - lat1) * (Math.PI / 180);
        double dLon = (lon2 - lon1) * (Math.PI / 180);
        double a = Math.pow(Math.sin(dLat/2), 2) +
                Math.cos(lat1 * (Math.PI / 180)) * Math.cos(lat2 * (Math.PI / 180)) *
                        Math.pow(Math.sin(dLon/2), 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        double d = R * c;
        return d * 1000; // meters
    }

    public static boolean isMockLocationEnabled(Context context) {

        boolean isMockLocation;

        // Below API 18, any value of the setting other than "0" counts as enabled. From 18 on this
        // returns false, leaving detection to isFromMockProvider.
        if (Build.VERSION.SDK_INT < 18) {
            isMockLocation = !Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");
        } else {
            isMockLocation = false;
        }
        return isMockLocation;
    }

    public static boolean isFromMockProvider(Location location) {

        if (Build.VERSION.SDK_INT >= 18 && location != null) {
            return location.isFromMockProvider();
        }

        return false;
    }

    public static boolean setViewBackgroundColor(String colorCode, View view) {

        // Returns true only when the code parsed and was applied. A code that Color.parseColor
        // rejects is logged and yields false.
        if(colorCode != null && view != null ){

            try {

                view.setBackgroundDrawable(
                        new ColorDrawable(Color.parseColor(colorCode))
                );

                return true;

            } catch (Exception e) {

                Log.e("ex", e.getMessage());
            }
        }

        return false;
    }

    public static void setTextViewColor(String colorCode, TextView textView) {

        if(colorCode != null && textView != null ){

            // Here a rejected code is not caught, so the exception from Color.parseColor reaches
            // the caller.
            textView.setTextColor(Color.parseColor(colorCode));
        }
    }
}
