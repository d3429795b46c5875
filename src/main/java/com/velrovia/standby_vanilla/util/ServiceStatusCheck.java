/*
 * Looks up the running service whose class name matches the given class and reports whether it
 * runs in the foreground; a service not found in the list gives false.
 */
package com.velrovia.standby_vanilla.util;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceStatusCheck {

    public static boolean isServiceRunningInForeground(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return service.foreground;
            }
        }
        return false;
    }
}
