/*
 * Reports which location providers are enabled as a number from 0 to 3, reading LOCATION_MODE on
 * KitKat and later and parsing the allowed-providers string on older versions.
 */
package com.velrovia.standby_vanilla.util;

import android.content.Context;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

public class GetLocationMode {
    /**
     * Retrieves the current location mode
     * @return 0: off, 1: GPS only, 2: NETWORK only, 3: both
     */
    public static int getLocationMode(Context context) {
        int locationMode = 0;
        // On these versions the setting's own constants are used: 0 off, 1 sensors only (GPS), 2
        // battery saving (network), 3 high accuracy (both).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                // A missing setting leaves the mode at 0, the same as off.
                e.printStackTrace();
            }
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (!TextUtils.isEmpty(locationProviders)) {
                // Both providers are tested first; otherwise a string with both would be classed
                // as GPS only.
                if (locationProviders.contains(LocationManager.GPS_PROVIDER) && locationProviders.contains(LocationManager.NETWORK_PROVIDER)) {
                    locationMode = 3;
                }
                else if (locationProviders.contains(LocationManager.GPS_PROVIDER)) {
                    locationMode = 1;
                }
                else if (locationProviders.contains(LocationManager.NETWORK_PROVIDER)) {
                    locationMode = 2;
                }
            }
        }
        return locationMode;
    }
}
