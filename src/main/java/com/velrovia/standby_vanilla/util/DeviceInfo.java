/*
 * Builds a flat, string-valued snapshot of the device for diagnostics: build identifiers, Wi-Fi
 * connection and nearby networks, connectivity type, cleartext policy, Bluetooth and beacons,
 * location mode and last known coordinates, stored presence preferences, display metrics, time and
 * whether any requirement check failed. getDeviceInfo drives the whole collection. It reads system
 * services and default shared preferences, and calls the private helpers getCoords and
 * missingPermissions plus the public Wi-Fi scan helper. Entries gather in a HashMap and are
 * returned as a TreeMap, so keys come out sorted. Several keys are written only when their branch
 * runs, so callers cannot assume every key exists.
 */
package com.velrovia.standby_vanilla.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.security.NetworkSecurityPolicy;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.fragments.RequirementsFragment;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

/**
 * Helper class for obtaining device info.
 */
public class DeviceInfo {

    /**
     * Returns the device info as a TreeMap.
     *
     * @param ctx context.
     * @return the device info as a TreeMap.
     */
    public static TreeMap<String, String> getDeviceInfo(Context ctx) {
        // WIFI
        WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wm.getConnectionInfo();
        ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Default shared preferences supply the beacon setting and the presence fields read below;
        // those fields default to #NONE# when unset.
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(ctx);

        Map<String, String> deviceInfo = new HashMap<>();
        deviceInfo.put("brand", Build.BRAND);
        deviceInfo.put("device", Build.DEVICE);
        deviceInfo.put("model", Build.MODEL);
        deviceInfo.put("product", Build.PRODUCT);
        deviceInfo.put("manufacturer", Build.MANUFACTURER);
        deviceInfo.put("serial", Build.SERIAL);
        deviceInfo.put("versioncodename", Build.VERSION.CODENAME);
        deviceInfo.put("versionrelease", Build.VERSION.RELEASE);
        int sdkVersion = Build.VERSION.SDK_INT;
        // The SDK level is stored as a decimal string and reused below to choose version-specific
        // branches.
        deviceInfo.put("sdk", "" + sdkVersion);

        if (wm.isWifiEnabled()) {
            // When the SSID is null or the placeholder <unknown ssid>, only API 26 and 27 (O and
            // O_MR1) try a fallback; on any other level wifi_ssid and wifi_bssid are left out of
            // the map.
            if (null != wifiInfo && (null == wifiInfo.getSSID() || wifiInfo.getSSID().equals("<unknown ssid>"))) {
                // SSID not available: on Android 8.0/8.1 fall back to the extra info of the active network,
                // or an empty string if there is none

                if (sdkVersion == Build.VERSION_CODES.O || sdkVersion == Build.VERSION_CODES.O_MR1) {

                    boolean connected = false;
                    NetworkInfo networkInfo = null;
                    if (connManager != null) {
                        networkInfo = connManager.getActiveNetworkInfo();
                    }
                    if (networkInfo != null) {
                        connected = networkInfo.isConnected();
                    }
                    // Both keys are written only when the active network reports connected;
                    // otherwise they stay absent.
                    if (connected) {

                        String extraInfo = networkInfo.getExtraInfo();
                        if (extraInfo != null) {
                            deviceInfo.put("wifi_ssid", extraInfo);
                            // The active network's extra info stands in for the SSID, while the
                            // BSSID still comes from the Wi-Fi connection info.
                            deviceInfo.put("wifi_bssid", wifiInfo.getBSSID());
                        } else {
                            deviceInfo.put("wifi_ssid", "");
                            deviceInfo.put("wifi_bssid", "");
                        }
                    }
                }
            } else {
                // A readable SSID is stored as reported, which may include surrounding quotes, as
                // the stripping in the scan helper expects.
                if (null != wifiInfo) {
                    deviceInfo.put("wifi_ssid", wifiInfo.getSSID());
                    deviceInfo.put("wifi_bssid", wifiInfo.getBSSID());
                }
            }
            // The helper always returns two lists, so indexes 0 and 1 exist; String.valueOf
            // renders each list in bracketed, comma-separated form, e.g. [home, cafe]. The scan is
            // fetched separately for each key.
            deviceInfo.put("nearby_ssids", String.valueOf(getAllVisibleNetworkSsids(wm).get(0)));
            deviceInfo.put("nearby_bssids", String.valueOf(getAllVisibleNetworkSsids(wm).get(1)));
        } else {
            deviceInfo.put("wifi_ssid", "wifi disabled");
            deviceInfo.put("wifi_bssid", "wifi disabled");
        }

        // is phone/device connected to internet or on cellular data
        if (connManager != null) {
            NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            // Wi-Fi is tested first, so a device with both Wi-Fi and mobile data up reports wifi;
            // a connection still being set up counts as well.
            if (mWifi != null && mWifi.isConnectedOrConnecting()) {
                deviceInfo.put("internet_connection_mode: ", "wifi");
            } else if (mMobile != null && mMobile.isConnectedOrConnecting()) {
                deviceInfo.put("internet_connection_mode: ", "mobile data");
            } else {
                deviceInfo.put("internet_connection_mode: ", "no internet");
            }
        }

        // is network security cleartext traffic permitted
        if (sdkVersion >= Build.VERSION_CODES.M) {
            // The cleartext policy is read only from API 23 (M) on; older levels omit the key.
            if (NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted()) {
                deviceInfo.put("is_cleartext_traffic_permitted: ", "true");
            } else {
                deviceInfo.put("is_cleartext_traffic_permitted: ", "false");
            }
        }

        // bluetooth
        if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            deviceInfo.put("bluetooth_state", "enabled");
            // The beacon list is added only when the presence-detection preference equals beacons,
            // ignoring case; an unset preference reads as empty and does not match.
            if (mPrefs
                    .getString(ctx.getResources().getString(R.string.setting_presence_detection_minor_key), "")
                    .equalsIgnoreCase("beacons")) {
                deviceInfo.put("nearby_beacons", mPrefs.getString("bleDeviceList", "#NONE#"));
            }
        } else {
            deviceInfo.put("bluetooth_state", "disabled");
        }
        //location and gps coords
        if (GetLocationMode.getLocationMode(ctx) == 4) {
            deviceInfo.put("location_service_mode", "Location disabled");
            deviceInfo.put("is_location_service_enabled", "no");
        } else {
            String locationServiceMode = "";
            if (GetLocationMode.getLocationMode(ctx) == 1) {
                locationServiceMode = "Device only";
            } else if (GetLocationMode.getLocationMode(ctx) == 2) {
                locationServiceMode = "Battery saving";
            } else if (GetLocationMode.getLocationMode(ctx) == 3) {
                locationServiceMode = "High accuracy";
            }
            // getCoords blocks for the last known location and may give null, which is recorded as
            // no coords; otherwise latitude 52.1 and longitude 4.3 become the string "52.1, 4.3".
            Location loc = getCoords(ctx);
            String coords = "no coords";
            if (loc != null) {
                coords = loc.getLatitude() + ", " + loc.getLongitude();
            }
            deviceInfo.put("is_location_service_enabled", "yes");
            deviceInfo.put("location_service_mode", locationServiceMode);
            deviceInfo.put("gps_coords", coords);
        }

        // Presence fields are copied straight from preferences, with #NONE# marking a value that
        // was never stored.
        deviceInfo.put("mode",  mPrefs.getString("presence_local_mode", "#NONE#") );
        deviceInfo.put("presence_state",  mPrefs.getString("presence_local_state", "#NONE#") );

        deviceInfo.put("location",  mPrefs.getString("presence_local_location", "#NONE#") );
        deviceInfo.put("minor_location",  mPrefs.getString("presence_local_minor_location", "#NONE#") );

        deviceInfo.put("last_attempted_state",  mPrefs.getString("presence_attempted_state", "#NONE#") );
        deviceInfo.put("last_attempted_minor",  mPrefs.getString("presence_attempted_minor_value", "#NONE#") );

        // device
        try {
            DisplayMetrics dm = new DisplayMetrics();
            ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);

            // Width and height are the default display's metrics in pixels, e.g. 1080x1920; a
            // failure getting the window service or display stores unknown for both keys.
            deviceInfo.put("display", dm.widthPixels + "x" + dm.heightPixels);
            deviceInfo.put("density", dm.densityDpi + "");
        } catch (Exception e) {
            deviceInfo.put("display", "unknown");
            deviceInfo.put("density", "unknown");
            e.printStackTrace();
        }

        // device orientation
        try {
            DisplayMetrics dm = new DisplayMetrics();
            // Rotation is stored as the display's integer rotation constant; a failure stores
            // unknown.
            deviceInfo.put("rotation", "" + ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation());
        } catch (Exception e) {
            deviceInfo.put("rotation", "unknown");
            e.printStackTrace();
        }

        // The snapshot time is the wall-clock epoch in milliseconds at this point, after the
        // blocking location lookup above.
        deviceInfo.put("timemillis", "" + System.currentTimeMillis());

        // missing required permissions
        if(missingPermissions(RequirementsFragment.checkAllRequirementsAndUpdateView(ctx, null))) {
            deviceInfo.put("are_missing_permissions", "yes");
        } else {
            deviceInfo.put("are_missing_permissions", "no");
        }

        // Copying into a TreeMap returns the entries sorted by key in natural string order.
        return new TreeMap<>(deviceInfo);

    }

    /**
     * Fetches the fused provider's last known location by blocking on the Task with Tasks.await;
     * the attached listener does nothing. It returns null when the wait fails or is interrupted,
     * when a SecurityException is thrown, or on any other exception, which includes a context that
     * is not an Activity, since the listener registration casts it.
     */
    private static Location getCoords(Context ctx) {
    Location location;
            try {
        Task<Location> locationResult = LocationServices.getFusedLocationProviderClient(ctx).getLastLocation()
            .addOnSuccessListener((Activity) ctx, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {

                }
            });
        try {
            location = Tasks.await(locationResult);
        } catch (ExecutionException e) {
            e.printStackTrace();
            return null;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
        return location;
        } catch (SecurityException e) {
        e.printStackTrace();
    } catch (Exception e) {
        e.printStackTrace();
    }
        return null;
    }

    /**
     * The first ArrayList in the returned ArrayList contains the SSIDs of all visible access points and
     * the second ArrayList contains the BSSIDs of all visible access points
     */
    public static ArrayList<ArrayList<String>> getAllVisibleNetworkSsids(WifiManager mWifiManager) {
        ArrayList<String> ssidList = new ArrayList<>();
        ArrayList<String> bssidList = new ArrayList<>();
        ArrayList<ArrayList<String>> ssidsBssids = new ArrayList<>();
        try {
            List<ScanResult> results = mWifiManager.getScanResults();
            WifiInfo connectionInfo = mWifiManager.getConnectionInfo();
            // The connected SSID has its quotes removed and is lowercased so it can be compared
            // with lowercased scan SSIDs; without connection info it stays null and matches
            // nothing.
            String connectedSSID = null;
            if (connectionInfo != null) {
                connectedSSID = connectionInfo.getSSID()
                        .replace("\"", "")
                        .toLowerCase();
            }
            if (null != results) {
                for (ScanResult r : results) {
                    String scannedSSID = r.SSID.toLowerCase();
                    // A BSSID is kept only for scan results on the connected network: connected
                    // "Home" becomes home and matches a scanned HOME, so this list holds the
                    // visible access points of the current network.
                    if (scannedSSID.equals(connectedSSID)) {
                        String scannedBSSID = r.BSSID;
                        bssidList.add(scannedBSSID);
                    }
                    // Every scanned SSID is added in its original case, once per scan result, so a
                    // network seen through several access points appears several times.
                    ssidList.add((r.SSID)); //this shows you all SSIDs including the SSID that you are connected with
                }
            }
        } catch (Exception e) {
            // An exception ends the scan early, but the lists gathered so far are still returned.
            e.printStackTrace();
        }
        // The outer list always has exactly two entries, SSIDs then BSSIDs, even on failure or
        // with no results.
        ssidsBssids.add(ssidList);
        ssidsBssids.add(bssidList);
        return ssidsBssids;
    }

    private static boolean missingPermissions(ArrayList<Boolean> permissions) {
        // Returns true at the first false entry; an empty list yields false.
        for(Boolean permission : permissions) {
            if(!permission) {
                return true;
            }
        }
        return false;
    }
}
