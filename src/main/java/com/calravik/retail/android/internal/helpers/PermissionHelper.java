/*
 * Answers permission queries through checkCallingOrSelfPermission, choosing permission names by
 * API level. It can also prompt an Activity for location permissions on API 23 to 29. From API 30
 * it only logs a warning, and below API 23 a request does nothing. Both requesters use request
 * code 10, so the activity's result callback must look for that code.
 */
package com.calravik.retail.android.internal.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class PermissionHelper implements PermissionChecker {
    public final Context context;
    public PermissionHelper(Context context) {
        this.context = context;
    }

    /**
     * Checks whether the given permission is granted.
     */
    public boolean hasPermission(final String permName) {
        // Granted counts if either the calling process or this app holds the permission.
        boolean ret = context.checkCallingOrSelfPermission(permName)
                == PackageManager.PERMISSION_GRANTED;

        return ret;
    }

    /**
     * Check if the app has fine location permission granted
     */
    @Override
    public boolean hasFineLocation() {
        return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    // from api 29 the android.permission is checked,
    // below that the com.google.android.gms one
    @Override
    public boolean hasActivityRecognition() {
        String permissionName;

        // Below API 29 the Play services permission name is checked instead of the platform one.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            permissionName = "com.google.android.gms.permission.ACTIVITY_RECOGNITION";
        }else {
            permissionName = "android.permission.ACTIVITY_RECOGNITION";
        }

        boolean ret = context.checkCallingOrSelfPermission(permissionName) == PackageManager.PERMISSION_GRANTED;
        return ret;
    }

    @Override
    public boolean hasBackgroundLocation() {
        // background location permission is only checked in Android Q and beyond,
        // in older versions this should always return true.

        boolean ret = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        return ret;
    }

    @Override
    public boolean hasOnlyCoarseLocation() {
        // True only for coarse without fine. Both granted, or neither granted, gives false.
        return (hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                && !hasPermission(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    public void requestLocationPermissions(Activity activity, boolean skipActivityRecognition) {
        // Versions are checked from newest down. Devices below API 23 match no branch, so nothing
        // is requested.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PlotLogger.logWarning(context, "LocationPermission", "location permission can't be requested automatically for Android version >= 30. Please Request location permission manually");
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Api29PermissionRequester is a non-static inner class, so it is created through this
            // instance.
            new Api29PermissionRequester().requestPermissions(activity, skipActivityRecognition);
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            new Api23PermissionRequester().requestPermissions(activity, skipActivityRecognition);
        }
    }

    public final class Api29PermissionRequester {
        // when the flag is not set, activity recognition is requested as well
        public void requestPermissions(Activity activity, boolean skipActivityRecognition) {
            String[] permissions;
            if(!skipActivityRecognition) {
                // Background location is requested in the same call as fine and coarse.
                permissions = new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                        Manifest.permission.ACTIVITY_RECOGNITION,
                };
            }else{
                permissions = new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                };
            }

            // The result arrives later through the activity's permission callback with code 10,
            // not as a return value.
            activity.requestPermissions(permissions, 10);
        }
    }

    public static final class Api23PermissionRequester {
        public void requestPermissions(Activity activity, boolean skipActivityRecognition) {
            // Only fine and coarse location are requested here, with no background or activity
            // recognition entries.
            String[] permissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
            };

            activity.requestPermissions(permissions, 10);
        }
    }
}
