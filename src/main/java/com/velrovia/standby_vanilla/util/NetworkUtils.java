package com.velrovia.standby_vanilla.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network helpers for log texts.
 */
public class NetworkUtils {

    /**
     * The active connection type, e.g. "WIFI" or "MOBILE (LTE)", or "NONE" when offline.
     */
    public static String getCurrentNetworkType(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        String subtype = info.getSubtypeName();
        return info.getTypeName() + (subtype == null || subtype.isEmpty() ? "" : " (" + subtype + ")");
    }
}
