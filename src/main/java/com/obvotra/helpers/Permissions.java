/*
 * Storage permission helpers: asking is passed on to SplashScreen, while the check reads both
 * grants directly.
 */
package com.obvotra.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.obvotra.main.SplashScreen;

public class Permissions {

    /**
     * Asks for storage access when it is not granted yet.
     */
    public static void verifyStoragePermissions(Activity activity) {
        SplashScreen.verifyStoragePermissions(activity);
    }

    public static boolean isStorageOperationsAvailable(Activity activity) {
        // Read and write must both be granted; either one alone returns false.
        return ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
