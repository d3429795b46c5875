/*
 * Starts a service the way the running Android version needs: a plain start before Android 8.0
 * (O), a foreground start from then on, logging under the caller's tag.
 */
package com.velrovia.standby_vanilla.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class StartServiceUtil {


    public static void startStandByService(Context context, Intent intent, String LOG_TAG) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            context.startService(intent);
            Log.d(LOG_TAG, "success - startService");
        } else {
            context.startForegroundService(intent);
            Log.d(LOG_TAG, "success - startForegroundService");
        }
    }
}
