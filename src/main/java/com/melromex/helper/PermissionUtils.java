/*
 * Maps app-defined integer request codes to Android permission names and checks them at runtime.
 * Results go through two static fields that every checkPermission call overwrites.
 * getDeniedPermissions reads permissionName right after each check, so the two calls must stay in
 * that order.
 */
package com.melromex.helper;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {


    /**
     * Name resolved by the latest checkPermission call; null after an unknown code.
     */
    public static String permissionName;
    public static boolean permissionGranted;
    // check permission at runtime
    public static Boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
    /**
     * Returns false for unknown codes without asking the system. Context.checkSelfPermission needs
     * API 23, the level isMarshmallowOrLater tests.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static Boolean checkPermission(int request, Context context) {
        switch (request) {
            case 8:
                permissionName = Manifest.permission.RECEIVE_BOOT_COMPLETED;
                break;
            case 1:
                permissionName = Manifest.permission.WAKE_LOCK;
                break;
            case 2:
                permissionName = Manifest.permission.INTERNET;
                break;
            case 13:
                permissionName = Manifest.permission.READ_CALL_LOG;
                break;
            case 3:
                permissionName = Manifest.permission.READ_PHONE_STATE;
                break;
            case 4:
                permissionName = Manifest.permission.ACCESS_NETWORK_STATE;
                break;
            case 5:
                permissionName = Manifest.permission.ACCESS_WIFI_STATE;
                break;
            case 6:
                permissionName = Manifest.permission.ACCESS_COARSE_LOCATION;
                break;
            case 7:
                permissionName = Manifest.permission.ACCESS_FINE_LOCATION;
                break;
            case 9:
            // For example, checking 11 and then 9 re-checks CAMERA for 9.
            case 10:
                // these codes keep the previously resolved permission
                break;
            case 11:
                permissionName = Manifest.permission.CAMERA;
                break;
            case 12:
                permissionName = Manifest.permission.READ_CONTACTS;
                break;
            default:
                permissionName = null;
        }
        if (permissionName != null)
            permissionGranted = (context.checkSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED);
        else
            permissionGranted = false;
        return permissionGranted;
    }

    /**
     * Collects the names of denied permissions and skips unknown codes. A 9 or 10 repeats the
     * previous code's name when that permission is denied.
     */
    public static String[] getDeniedPermissions(List<Integer> permissionCodes, Context context) {
        List<String> permissionsNeeded = new ArrayList<>();
        for (int permCode : permissionCodes) {
            if (!PermissionUtils.checkPermission(permCode, context) && PermissionUtils.permissionName != null) {
                permissionsNeeded.add(PermissionUtils.permissionName);
            }
        }
        return permissionsNeeded.toArray(new String[permissionsNeeded.size()]);
    }
}
