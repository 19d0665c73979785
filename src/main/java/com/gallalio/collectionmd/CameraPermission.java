/*
 * Checks whether the activity holds the camera and external-storage write permissions and, if any
 * are missing, asks the system for only those. The public check gets the missing list from the
 * private helper, and the answer comes later through the activity's permission callback tagged
 * with requestCode.
 */
package com.gallalio.collectionmd;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class CameraPermission {
    public static boolean checkAndRequestPermissions(final Activity activity, final int requestCode) {

        String[] permissionsNeeded = permissionNeeded(activity,
                new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE });

        if (permissionsNeeded.length > 0) {
            ActivityCompat.requestPermissions(activity, permissionsNeeded, requestCode);
            // False means a request was launched, so the caller should wait for that callback
            // before using the camera.
            return false;
        }
        else
            return true;
    }

    private static String[] permissionNeeded(final Activity activity, String[] permissions) {
        List<String> permissionsNeeded = new ArrayList<>();

        for (String permission:permissions) {
            int result = ContextCompat.checkSelfPermission(activity, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionsNeeded.add(permission);
            }
        }
        // If every permission is already granted, the array is empty and the caller gets true.
        return permissionsNeeded.toArray(new String[0]);
    }
}
