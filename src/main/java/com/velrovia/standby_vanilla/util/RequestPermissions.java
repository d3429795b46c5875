/*
 * Wraps ActivityCompat.requestPermissions with one fixed request code per permission group. Each
 * helper only starts the request and returns at once; the user's answer arrives later in the
 * activity's onRequestPermissionsResult, tagged with that code. The last helper asks nothing and
 * opens a system settings screen instead.
 */
package com.velrovia.standby_vanilla.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.ActivityCompat;

/**
 * Asks the user for runtime permissions. The request codes are the ones the activities'
 * onRequestPermissionsResult handlers check.
 */
public class RequestPermissions {

    /**
     * The codes run from 100 to 108 and must stay unique so a handler can tell the requests apart.
     * They also have to fit in the lower 16 bits that ActivityCompat allows for request codes.
     */
    private static final int CAMERA_AND_STORAGE_REQUEST_CODE = 100;
    private static final int STORAGE_REQUEST_CODE = 101;
    private static final int AUDIO_REQUEST_CODE = 102;
    private static final int READ_PHONE_REQUEST_CODE = 103;
    private static final int PHONE_REQUEST_CODE = 104;
    private static final int LOCATION_REQUEST_CODE = 105;
    private static final int BACKGROUND_LOCATION_REQUEST_CODE = 106;
    private static final int CAMERA_REQUEST_CODE = 107;
    private static final int ON_START_REQUEST_CODE = 108;

    /**
     * Asks for whatever array the caller passes in one dialog sequence. All answers come back
     * under the single ON_START_REQUEST_CODE, so the handler must check the returned permission
     * names.
     */
    public static void requestPermissionOnStart(Activity a, String[] p) {
        ActivityCompat.requestPermissions(a, p, ON_START_REQUEST_CODE);
    }

    public static void requestCameraAndStoragePermission(Activity a) {
        // Both permissions go out in one request, and the results array follows this order: camera
        // first, storage second.
        ActivityCompat.requestPermissions(a, new String[]{Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE}, CAMERA_AND_STORAGE_REQUEST_CODE);
    }

    public static void requestStoragePermission(Activity a) {
        ActivityCompat.requestPermissions(a, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_REQUEST_CODE);
    }

    public static void requestCameraPermission(Activity a) {
        ActivityCompat.requestPermissions(a, new String[]{Manifest.permission.CAMERA}, CAMERA_REQUEST_CODE);
    }

    public static void requestAudioPermission(Activity a) {
        ActivityCompat.requestPermissions(a, new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_REQUEST_CODE);
    }

    public static void requestReadPhonePermission(Activity a) {
        // READ_PHONE_STATE and CALL_PHONE get separate codes, so the two phone requests are
        // answered separately.
        ActivityCompat.requestPermissions(a, new String[]{Manifest.permission.READ_PHONE_STATE}, READ_PHONE_REQUEST_CODE);
    }

    public static void requestPhonePermission(Activity a) {
        ActivityCompat.requestPermissions(a, new String[]{Manifest.permission.CALL_PHONE}, PHONE_REQUEST_CODE);
    }

    public static void requestLocationPermission(Activity a) {
        // GeofencesMapActivity's result handler reads the first permission as the coarse one.
        ActivityCompat.requestPermissions(a, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_REQUEST_CODE);
    }

    /** Background location has to be asked for on its own, after foreground location (API 29+). */
    public static void requestAccessBackgroundPermission(Activity a) {
        ActivityCompat.requestPermissions(a, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION},
                BACKGROUND_LOCATION_REQUEST_CODE);
    }

    /** Opens the system screen where the user turns off "remove permissions if app is unused" (API 30+). */
    public static void requestDisableAutoRevokePermission(Activity a) {
        // The package URI built by fromParts points the settings screen at this app's own page;
        // this is an activity start, not a permission request, so no request code comes back.
        a.startActivity(new Intent(Intent.ACTION_AUTO_REVOKE_PERMISSIONS,
                Uri.fromParts("package", a.getPackageName(), null)));
    }
}
