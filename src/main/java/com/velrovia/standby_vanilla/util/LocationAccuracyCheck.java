/*
 * Asks Google Play services whether the device's location settings satisfy a high-accuracy
 * location request. It stores the answer as the boolean preference is_location_accuracy_on in the
 * default SharedPreferences and then has RequirementsFragment re-evaluate its requirements. The
 * check is asynchronous, and the result is handled in the task's completion listener.
 */
package com.velrovia.standby_vanilla.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velrovia.standby_vanilla.fragments.RequirementsFragment;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;

public class LocationAccuracyCheck {

    public final static String TAG = LocationAccuracyCheck.class.getCanonicalName();

    public static void checkLocationAccuracy(Context c) {
        SettingsClient client = LocationServices.getSettingsClient(c);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(new LocationSettingsRequest.Builder().
                addLocationRequest(new LocationRequest().setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)).build());

        // getResult rethrows an ApiException when the settings check fails. Only
        // RESOLUTION_REQUIRED writes false and refreshes; any other status code leaves both the
        // stored value and the view unchanged.
        task.addOnCompleteListener(t -> {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(c).edit();
            try {
                LocationSettingsResponse response = t.getResult(ApiException.class);
                Log.d(TAG, "requestHighAccuracy: " + response.toString());
                editor.putBoolean("is_location_accuracy_on", true);
                // commit writes synchronously, so the preference is already stored when the
                // requirements are re-checked on the next line.
                editor.commit();
                RequirementsFragment.checkAllRequirementsAndUpdateView(c, null);
            } catch (ApiException exc) {
                switch (exc.getStatusCode()) {
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        editor.putBoolean("is_location_accuracy_on", false);
                        editor.commit();
                        RequirementsFragment.checkAllRequirementsAndUpdateView(c, null);
                        break;
                }
            }
        });
    }

}
