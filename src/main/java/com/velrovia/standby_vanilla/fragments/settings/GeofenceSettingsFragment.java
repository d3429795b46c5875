/*
 * Shows the geofencing preference screen and turns checkbox changes into bus events that start or
 * stop geofencing. At creation it checks Google Play Services; if they are unavailable it shows an
 * error dialog or alert and disables the "geofencing_status" checkbox, and later changes to that
 * key are then ignored. Turning the checkbox on first checks for an enabled location provider:
 * without one it unchecks the box and opens the system location settings, otherwise it posts a
 * start event. Bus and preference-listener registration happen in onCreate and are released in
 * onDestroy, so GeofenceStatusChangeEvents from elsewhere update the checkbox only while the
 * fragment exists. A "demo" preference is removed at start and shown again on every fourth change
 * of one particular setting.
 */
package com.velrovia.standby_vanilla.fragments.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.events.GeofenceIndoorStateEvent;
import com.velrovia.standby_vanilla.events.GeofenceStateEvent;
import com.velrovia.standby_vanilla.events.GeofenceStatusChangeEvent;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.EasyTracker;
import com.velrovia.standby_vanilla.util.ErrorDialogFragment;
import com.velrovia.standby_vanilla.util.GeofenceData;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

@Deprecated
public class GeofenceSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Used both as the fragment-manager tag for the error dialog and as the log tag.
     */
    private static final String TAG = GeofenceSettingsFragment.class.getCanonicalName();
    private SharedPreferences prefs;

    /**
     * Counts changes to "geofencing_enable_status_change_to_unavailable" for this fragment
     * instance only; it starts at 0 and is not saved.
     */
    private int demoCounter = 0;
    /**
     * Keeps the removed "demo" preference so it can be added back; it stays null if the screen
     * never contained it.
     */
    private Preference demoPrefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration is paired with the unregister call in onDestroy; while registered, the bus
        // can deliver GeofenceStatusChangeEvents to setGeofenceCheckboxStatus.
        BusProvider.getBus().register(this);

        addPreferencesFromResource(R.xml.geofencing_settings);

        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
        if ( resultCode != ConnectionResult.SUCCESS ) {
            try {

                // getMethod either returns the method or throws. So the dialog path runs whenever
                // the method exists, and otherwise the catch shows the same alert as a null
                // dialog.
                if ( GooglePlayServicesUtil.class.getMethod("getErrorDialog", int.class, Activity.class, int.class) != null ) {

                    Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(), 0 );
                    if ( errorDialog != null ) {
                        // Create a new DialogFragment for the error dialog
                        ErrorDialogFragment errorFragment = new ErrorDialogFragment();
                        errorFragment.setDialog(errorDialog);
                        errorFragment.show(getParentFragmentManager(), TAG);
                    } else {
                        Crouton.makeText(getActivity(), R.string.google_play_services_not_available, Style.ALERT).show();
                    }
                }
            } catch ( NoSuchMethodException e) {
                Crouton.makeText(getActivity(), R.string.google_play_services_not_available, Style.ALERT).show();
                e.printStackTrace();
            }


            // Once disabled here, the checkbox becomes usable again only through a
            // GeofenceStatusChangeEvent whose enabled flag is true.
            CheckBoxPreference pref = (CheckBoxPreference) findPreference("geofencing_status");
            pref.setEnabled(false);
        }

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs.registerOnSharedPreferenceChangeListener(this);

        // Runs after the listener is registered, so demoPrefs is captured before any change can
        // ask for it to be shown.
        hideDemoPreferences();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops any queued or visible alerts so none stay attached to the activity after this
        // fragment is gone.
        Crouton.cancelAllCroutons();

        BusProvider.getBus().unregister(this);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if ( key.equals("geofencing_status") ) {
            Log.d(TAG, "Preference item " + key + " changed to: " + sharedPreferences.getBoolean(key, false));

            boolean newValue = sharedPreferences.getBoolean(key, false);

            /*If Google Play Services are not available, don't process the onSharedPreferenceChanged events.*/
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
            // Returning here leaves the new checkbox value saved but posts no start or stop event.
            if ( resultCode != ConnectionResult.SUCCESS ) {
                return;
            }


            if ( newValue ) {

                Log.d(TAG, "Start geofencing");
                EasyTracker.getTracker(getContext())
                        .sendEvent("Geofence", "Starting", null, null);

                // setGeofenceCheckboxStatus unchecks the box, and setChecked writes the
                // preference. This listener then runs again with false and takes the stop branch,
                // posting GeofenceStateEvent(false).
                if (!isLocationProviderEnabled()) {

                    GeofenceStatusChangeEvent event = new GeofenceStatusChangeEvent(false, getResources().getString(R.string.enable_GPS_provider));
                    // Called directly instead of being posted on the bus, so the checkbox is
                    // updated before the redirect starts.
                    setGeofenceCheckboxStatus(event);

                    EasyTracker.getTracker(getContext())
                            .sendEvent("Geofence", "State", "GPS Disabled", null);

                    redirectToLocationSettings();
                } else {
                    BusProvider.getBus().post(new GeofenceStateEvent(true));
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.starting),
                            Toast.LENGTH_SHORT).show();
                }
            } else {

                Log.d(TAG, "Stop geofencing");
                EasyTracker.getTracker(getContext())
                        .sendEvent("Geofence", "Stopping", null, null);

                BusProvider.getBus().post(new GeofenceStateEvent(false));
                Toast.makeText(getActivity(),
                        getResources().getString(R.string.stopping),
                        Toast.LENGTH_SHORT).show();
            }
        }

        if ( key.equals("geofencing_indoor_status") ) {
            Log.d(TAG, "Preference item " + key + " changed to: " + sharedPreferences.getBoolean(key, false));
            if ( sharedPreferences.getBoolean(key, true) ) {
                Log.d(TAG, "Start indoor geofencing");
                BusProvider.getBus().post(new GeofenceIndoorStateEvent(true));
            } else {
                Log.d(TAG, "Stop indoor geofencing");
                BusProvider.getBus().post(new GeofenceIndoorStateEvent(false));
            }
        }

        // hide demo prefs, unless this preference was changed a multiple of 4 times
        if ( key.equals("geofencing_enable_status_change_to_unavailable") ) {

            // Pre-increment: changes 1, 2 and 3 hide the demo preference and change 4 shows it,
            // then 5 to 7 hide it and 8 shows it. It is therefore always removed before being
            // added again.
            if ( ++demoCounter%4 == 0 ) {
                showDemoPreferences();
            } else {
                hideDemoPreferences();
            }
        }
    }

    /*
     * Hides 'demo prefs'
     */
    private void hideDemoPreferences() {

        PreferenceScreen screen = getPreferenceScreen();
        PreferenceManager pmgr = getPreferenceManager();
        // The manager searches the current hierarchy, so after removal this returns null and the
        // field keeps the earlier reference.
        Preference demoPrefs = pmgr.findPreference("demo");

        if ( demoPrefs != null ) {
            this.demoPrefs = demoPrefs;
            screen.removePreference(demoPrefs);
        }
    }

    private void showDemoPreferences() {

        PreferenceScreen screen = getPreferenceScreen();

        if ( demoPrefs != null ) {
            screen.addPreference(demoPrefs);
        }
    }

    @Subscribe
    public void setGeofenceCheckboxStatus(GeofenceStatusChangeEvent event) {
        Log.w(GeofenceData.TAG, "Reached setGeofenceCheckboxStatus");
        String toastMessage = event.getMessage();
        // A null message skips the toast, but the checkbox state is still applied below.
        if ( event.getMessage() != null ) {
            Log.w(GeofenceData.TAG, "Displaying the message: " + event.getMessage());
            Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_LONG).show();
        } else {
            Log.w(GeofenceData.TAG, "Not displaying the message: " + event.getMessage());
        }
        CheckBoxPreference pref = (CheckBoxPreference) findPreference("geofencing_status");
        // setChecked persists the value, which can trigger onSharedPreferenceChanged for
        // "geofencing_status" if the value changes.
        pref.setChecked(event.getStatus());

        // re-enable the control if the event allows it
        if ( event.getEnabled() ) {
            pref.setEnabled(true);
        }
    }

    /**
     *
     * Checks if some location provider is enabled
     *
     */
    public boolean isLocationProviderEnabled() {
        LocationManager service = (LocationManager) getActivity().getSystemService(getContext().LOCATION_SERVICE);
        boolean enabledGPS = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean enabledNetwork = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Either the GPS or the network provider being enabled is enough for geofencing to start.
        return enabledGPS || enabledNetwork;
    }

    public void redirectToLocationSettings() {

        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }
}
