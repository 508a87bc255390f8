/*
 * Handles the camera permission for one activity. checkMarshmallow tells whether a run-time
 * request applies, checkPermissionForCamera reads the current grant, and
 * requestPermissionForCamera shows the system prompt. The user's answer returns to the activity's
 * onRequestPermissionsResult under CAMERA_PERMISSION_REQUEST_CODE.
 */
package com.obvotra.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * The camera permission, which is asked for at run time from Marshmallow on.
 */
public class MarshmallowPermission {
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 3;
    private Activity activity;

    public MarshmallowPermission(Activity activity) {
        this.activity = activity;
    }

    public boolean checkPermissionForCamera() {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermissionForCamera() {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
    }

    public boolean checkMarshmallow() {
        // True from API 23 on; below that, permissions are granted at install time.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
