package com.velrovia.standby_vanilla.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Camera helpers.
 */
public class Camera {

    /** True when the device has any camera. */
    public static boolean isCameraAvailable(Context c) {
        return c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }
}
