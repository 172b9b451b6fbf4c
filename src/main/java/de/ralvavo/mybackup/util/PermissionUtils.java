/*
 * Checks and requests a fixed set of runtime permissions covering storage, call log, SMS,
 * calendar, accounts, contacts and network access.
 */
package de.ralvavo.mybackup.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

public class PermissionUtils {
    public static int PERMISSION_RESULT = 1993;

    private static String[] PERMISSIONS = {
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.WRITE_CALL_LOG,
        Manifest.permission.READ_SMS,
        Manifest.permission.READ_CALENDAR,
        Manifest.permission.WRITE_CALENDAR,
        Manifest.permission.GET_ACCOUNTS,
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.WRITE_CONTACTS,
        Manifest.permission.WAKE_LOCK,
        Manifest.permission.INTERNET,
        Manifest.permission.ACCESS_WIFI_STATE,
        Manifest.permission.CHANGE_WIFI_STATE,
        Manifest.permission.ACCESS_NETWORK_STATE
    };

    /**
     * Returns true only when every permission in the list is already granted; otherwise it starts
     * the system request for the whole list with requestCode and returns false, the user's answer
     * arriving later in the activity's onRequestPermissionsResult.
     */
    public static boolean askForPermissions(Activity activity, int requestCode) {
        boolean hasPermissions = PermissionUtils.hasPermissions(activity, PERMISSIONS);

        if (!hasPermissions) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, requestCode);
        }

        return hasPermissions;
    }

    /**
     * A null context counts as having all permissions; the first permission not granted returns
     * false.
     */
    public static boolean hasPermissions(Context c) {
        if (c != null && PERMISSIONS != null)
            for (String p : PERMISSIONS)
                if (ActivityCompat.checkSelfPermission(c, p) != PackageManager.PERMISSION_GRANTED)
                    return false;

        return true;
    }

    /**
     * Same check for any given list; an empty or null list returns true.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null)
            for (String p : permissions)
                if (ActivityCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED)
                    return false;

        return true;
    }
}
