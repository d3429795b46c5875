/*
 * Builds the presence-detection settings screen and turns mode changes into service, bus and
 * analytics actions. onResume reloads the screen from XML each time, fills the major and minor
 * mode lists from JSON arrays of allowed modes stored in preferences, and shows or hides the
 * geofence map and entered-geofences entries. onSharedPreferenceChanged handles several keys. For
 * minor mode it starts or stops the beacon and Meridian beacon scanning, requesting Bluetooth if
 * needed. For major mode it starts the geofence service after permission, Play Services and
 * location-provider checks, restoring the previous value on failure, and switches WiFi on for the
 * wifi mode. The StandByService instance arrives asynchronously through
 * BaseActivity.requestService and is stored for handlers that need it directly.
 */
package com.velrovia.standby_vanilla.fragments.settings;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.app.BaseActivity;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.app.StandByApplication;
import com.velrovia.standby_vanilla.dialogs.WarningDialogs;
import com.velrovia.standby_vanilla.events.PresenceMinorLocationUpdateEvent;
import com.velrovia.standby_vanilla.events.RequestSSIDPresenceCheckEvent;
import com.velrovia.standby_vanilla.events.UpdateSessionNotificationEvent;
import com.velrovia.standby_vanilla.events.logevents.PresenceAppLogEvent;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.CheckPermissions;
import com.velrovia.standby_vanilla.util.EasyTracker;
import com.velrovia.standby_vanilla.util.ErrorDialogFragment;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import org.json.JSONArray;
import org.json.JSONException;

public class PresenceSettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in onCreate by casting the host activity. Later handlers use it to queue work that needs
     * the running StandByService.
     */
    private BaseActivity baseActivity;
    private Boolean _presenceBeaconLocationDetection;
    /**
     * Read from the application object in onViewCreated, after the fragment's view exists.
     */
    private AppSettings _appSettings;

    private final static String TAG = PresenceSettingsFragment.class.getCanonicalName();
    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BusProvider.getBus().register(this);

        // es stays null until onStandByServiceReady runs, so a handler that can run before the
        // service arrives either checks it or asks for the service itself.
        baseActivity = (BaseActivity)getActivity();
        if(baseActivity != null)
            baseActivity.requestService(this::onStandByServiceReady);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Registered in onCreate, before onResume first builds the screen. Values written while
        // the lists are being filled therefore already reach onSharedPreferenceChanged.
        prefs.registerOnSharedPreferenceChangeListener(this);

        baseActivity.requestService(this::onStandByServiceReady);
    }
    private final PresenceSettingsFragment self = this;
    private StandByService es = null;
    /**
     * Callback passed to requestService; it only stores the service so the minor-mode handler can
     * reset the BSSID through it.
     */
    protected void onStandByServiceReady(StandByService service) {
        Log.w(TAG, "[PresenceSettingsFragment] onStandByServiceReady");
        es = service;
    }

    @Override
    public void onResume() {

        // addPreferencesFromResource adds to any existing screen. Clearing it first keeps each
        // resume from appending a second copy of every preference.
        if(this.getPreferenceScreen() != null) {
            this.setPreferenceScreen(null);
        }

        addPreferencesFromResource(R.xml.presence_settings);
        // With readAgain false, defaults from the XML are written only when they have not been
        // applied before, so user choices are kept.
        PreferenceManager.setDefaultValues(getActivity(), R.xml.presence_settings, false);


        //Set the MAJOR and MINOR mode SettingsFragment list entries
        ListPreference majorPresencePreference  = (ListPreference) findPreference(getResources().getString(R.string.setting_presence_detection_major_key));
        ListPreference minorPresencePreference  = (ListPreference) findPreference(getResources().getString(R.string.setting_presence_detection_minor_key));

        setListPreferenceData(majorPresencePreference);
        setListPreferenceData(minorPresencePreference);

        PreferenceCategory presenceInsightCategory = (PreferenceCategory) findPreference(getResources().getString(R.string.setting_cat_presence_insight_key));

        // The empty default means that, when no allowed-modes list is stored, the geofence map
        // entry is removed.
        String allowedModesString = prefs.getString(getResources().getString(R.string.setting_presence_detection_major_allowed_values), "");

        // This is a substring test on the raw JSON text, so any stored text containing "geo" keeps
        // the map entry.
        if (allowedModesString == null || allowedModesString.equals("") || !allowedModesString.contains("geo")){
            Preference geofenceMap = findPreference(getResources().getString(R.string.setting_presence_geofences_map_key));
            presenceInsightCategory.removePreference(geofenceMap);
        }
        Preference geofencesActive = findPreference(getResources().getString(R.string.setting_presence_geofences_entered_key));
        // Because the screen is rebuilt on every resume, this flag is re-read each time and the
        // entry is added or removed to match it.
        boolean geofenceEnterVisible = (prefs.getBoolean(getResources().getString(R.string.setting_enable_entered_geo_list_key), false));
        if (geofenceEnterVisible){
            presenceInsightCategory.addPreference(geofencesActive);
        }else {
            presenceInsightCategory.removePreference(geofencesActive);
        }
        // The parent's onResume runs only after the screen has been rebuilt and filled.
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        _appSettings = ((StandByApplication) getActivity().getApplication()).getAppSettings();
        _presenceBeaconLocationDetection = _appSettings.getBoolSetting("feature_presence_beacons");
    }

    /*
    Check if the bluetooth adapter was successfully started and start the beacon scanning if so.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 matches the Bluetooth enable request in the minor-mode handler, and
        // RESULT_OK means the user turned Bluetooth on. Code 1 from the location-settings redirect
        // is not handled here.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK){
            baseActivity.requestService(StandByService::startMeridianBluetoothRunnable);
        }
    }


    /**
     * Set the entries and entryValue array in the Presence preference lists based on the
     * allowed modes stored in the preferences
     *
     * @param preferenceToSet the major or minor mode list preference
     *
     */
    private void setListPreferenceData(ListPreference preferenceToSet) {
        // Starts as an empty array, so a key that matches neither mode gives empty entry lists
        // instead of a failure.
        JSONArray jArray = new JSONArray();

        try {
            if(preferenceToSet.getKey().equals(getResources().getString(R.string.setting_presence_detection_major_key))){

                // Android's org.json reads unquoted words as strings. This default therefore
                // parses to "wifi", "geo" and "none".
                String allowedMajorValues = prefs.getString(getResources().getString(R.string.setting_presence_detection_major_allowed_values), "[wifi, geo, none]");

                jArray = new JSONArray(allowedMajorValues);

            }else if(preferenceToSet.getKey().equals(getResources().getString(R.string.setting_presence_detection_minor_key))){

                String allowedMinorValues = prefs.getString(getResources().getString(R.string.setting_presence_detection_minor_allowed_values), "[none, beacons, bssid]");

                jArray = new JSONArray(allowedMinorValues);

            }else{

                Log.d(TAG, "setListPreferenceData: no value for major or minor mode");

                BusProvider.getBus().post(new PresenceAppLogEvent().setText("ERROR Presence detection: No incoming value for major or minor mode."));
            }

            // Each index pairs a stored value with its display label, so both arrays take the
            // parsed length.
            String[] values = new String[jArray.length()];
            String[] entries = new String[jArray.length()];

            for(int i = 0; i < jArray.length();i++){

                values[i] = jArray.getString(i);

                // Unknown values keep their own stored value but show the "none" label. For
                // example, "foo" is saved as "foo" yet displayed as the none entry.
                switch (values[i]){
                    case "none" :
                        entries[i] = getResources().getString(R.string.setting_presence_minor_mode_entries_none);
                        break;
                    case "bssid":
                        entries[i] = getResources().getString(R.string.setting_presence_minor_mode_entries_bssid);
                        break;
                    case "beacons" :
                        entries[i] = getResources().getString(R.string.setting_presence_minor_mode_entries_beacons);
                        break;
                    case "wifi" :
                        entries[i] = getResources().getString(R.string.setting_presence_major_mode_entries_wifi);
                        break;
                    case "geo" :
                        entries[i] = getResources().getString(R.string.setting_presence_major_mode_entries_geo);
                        break;
                    case "meridian_beacons" :
                        entries[i] = getResources().getString(R.string.setting_presence_minor_mode_entries_meridian_beacons);
                        break;
                    default :
                        entries[i] = getResources().getString(R.string.setting_presence_minor_mode_entries_none);
                        break;
                        }
            }

            preferenceToSet.setEntries(entries);
            preferenceToSet.setEntryValues(values);

            // If the current major value is neither "geo" nor "wifi" (for example empty), the
            // "none" entry is selected. If the array has no "none", the value stays unchanged; if
            // it has several, the last one wins.
            if (preferenceToSet.getKey().equals(getResources().getString(R.string.setting_presence_detection_major_key))){
                String currentMajorValue = prefs.getString(getResources().getString(R.string.setting_presence_detection_major_key), "");

                if(!currentMajorValue.equals("geo") && !currentMajorValue.equals("wifi")){

                    for(int i = 0; i < jArray.length();i++){
                        if ("none".equals(jArray.get(i))){
                            // setValueIndex persists the value. If it changes, the listener runs
                            // for the major key and, with "none", stops the geofence service.
                            preferenceToSet.setValueIndex(i);
                        }
                    }
                }
            }
            if (preferenceToSet.getKey().equals(getResources().getString(R.string.setting_presence_detection_minor_key))){
                String currentMinorValue = prefs.getString(getResources().getString(R.string.setting_presence_detection_minor_key), "");

                // The same fallback applies to the minor list, where "beacons", "bssid" and
                // "meridian_beacons" count as valid choices.
                if(!currentMinorValue.equals("beacons") && !currentMinorValue.equals("bssid") && !currentMinorValue.equals("meridian_beacons")){

                    for(int i = 0; i < jArray.length();i++){
                        if ("none".equals(jArray.get(i))){
                            preferenceToSet.setValueIndex(i);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    @Override
    public void onDestroy() {
        BusProvider.getBus().unregister(this);
        // The null check covers teardown before onCreate reached the assignment.
        if(prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Only sends an analytics event with the new boolean value; detection behaviour is not
        // changed here.
        if(key.equals(getResources().getString(R.string.setting_presence_notify_actual_auto_change_key))) {
            //Setting is only updated when sharedPreferences are changed, so updated setting value has to be read this way.
            //Makes sure the default value is used if no changes have been made.
            boolean notification = sharedPreferences.getBoolean(getResources().getString(R.string.setting_presence_notify_actual_auto_change_key), true);
            EasyTracker.getTracker(getContext()).sendEvent("Presence", "ActualChangeNotifications", "" + notification, null);
        }

        //A Presence detection 'minor' mode setting was changed
        if (key.equals(getResources().getString(R.string.setting_presence_detection_minor_key))) {

            //Retrieve the value that the setting was changed to
            String minorModeString = prefs.getString(getResources().getString(R.string.setting_presence_detection_minor_key), "");

            Log.w(TAG, "Minor mode changed to: " + minorModeString);
            BusProvider.getBus().post(new PresenceAppLogEvent().setText("Presence detection minor mode set to: " + minorModeString));
            EasyTracker.getTracker(getContext()).sendEvent("Presence", "MinorMode", "" + minorModeString, null);


            // Mode strings are compared ignoring case, so "BSSID" follows the same path.
            if (minorModeString.equalsIgnoreCase("bssid")) {

                // Reset the current BSSID and request a new SSID presence check now that the minor mode is 'bssid'
                if(es != null) es.setCurrentBssid(null);
                BusProvider.getBus().post(new RequestSSIDPresenceCheckEvent());
            }

            // If the minor mode is now 'none', reset the 'current location' to null so the current location name is not used in further actual requests
            if (minorModeString.equalsIgnoreCase("none")) {
                BusProvider.getBus().post(new PresenceMinorLocationUpdateEvent().setLocation(null));
            }

            // Start the beacon detection service if the minor mode is now set to beacons
            if (minorModeString.equalsIgnoreCase("beacons")) {
                // The beacon service is stopped for every other minor mode, including
                // "meridian_beacons", so only one beacon scanner is started by this handler.
                getActivity().startService(new Intent(getActivity(), StandByService.beaconService));
            } else {
                getActivity().stopService(new Intent(getActivity(), StandByService.beaconService));
            }

            if (minorModeString.equalsIgnoreCase("meridian_beacons")) {
                // On a device without Bluetooth the adapter is null, and neither branch runs: no
                // scanning starts and no prompt appears.
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null && adapter.isEnabled()) {
                    // requestService hands the service to startMeridianBluetoothRunnable once it
                    // is available, so this works even before onStandByServiceReady has run.
                    baseActivity.requestService(StandByService::startMeridianBluetoothRunnable);
                } else if (adapter != null) {
                    // If the user enables Bluetooth, the result arrives in onActivityResult with
                    // code 2, which starts the same runnable.
                    startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 2);
                }

            }else{
                // Leaving Meridian mode stops its scan service and deletes the stored location id,
                // name and token. commit writes them synchronously before the handler continues.
                getActivity().stopService(new Intent(getActivity(), StandByService.meridianBeaconScanService));

                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("SELECTED_LOCATION_ID");
                editor.remove("SELECTED_LOCATION_NAME");
                editor.remove("APITKN");
                editor.commit();
            }

        }


        if(key.equals(getResources().getString(R.string.setting_presence_detection_major_key))){

            String majorModeString = prefs.getString(getResources().getString(R.string.setting_presence_detection_major_key), "");

            Log.w(TAG, "Major mode changed to: " + majorModeString );
            BusProvider.getBus().post(new PresenceAppLogEvent().setText("Presence detection major mode set to: " + majorModeString));
            EasyTracker.getTracker(getContext()).sendEvent("Presence", "MajorMode", "" + majorModeString, null);


            //Enable the geofence service if the permission and Google Play Services checks are passed
            if (majorModeString.equalsIgnoreCase("geo")) {

                // Without location permission the geofence path is skipped and the disclosure
                // dialog is shown instead.
                if(CheckPermissions.checkLocationPermissions(getActivity())){

                    int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
                    // When Play Services are not ready, only an error dialog or alert is shown;
                    // the geofence service is not started and the "geo" value stays saved.
                    if ( resultCode != ConnectionResult.SUCCESS ) {
                        try {

                            if ( GooglePlayServicesUtil.class.getMethod("getErrorDialog", int.class, Activity.class, int.class) != null ) {

                                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(), 0 );
                                if ( errorDialog != null ) {
                                    // Create a new DialogFragment for the error dialog
                                    ErrorDialogFragment errorFragment = new ErrorDialogFragment();
                                    errorFragment.setDialog(errorDialog);
                                    errorFragment.show(getParentFragmentManager(), TAG);
                                } else {
                                    // The alert is attached to MainActivity's content frame, so
                                    // the cast assumes this fragment is hosted there.
                                    Crouton.makeText(getActivity(), R.string.google_play_services_not_available, Style.ALERT, ((MainActivity) getActivity()).getContentFrame()).show();
                                }
                            }
                        } catch ( NoSuchMethodException e) {
                            Crouton.makeText(getActivity(), R.string.google_play_services_not_available, Style.ALERT, ((MainActivity) getActivity()).getContentFrame()).show();
                            e.printStackTrace();
                        }

                    } else {

                        if (isLocationProviderEnabled() == false){

                            //Location Provider is not enabled, so the geofence service is not started and the setting is changed back to the previously set value

                            EasyTracker.getTracker(getContext())
                                    .sendEvent("Presence", "GeofenceCancelledNoLocaionProvider", "", null);

                            BusProvider.getBus().post(new PresenceAppLogEvent().setText("ERROR Presence detection: Could not start geofencing because the user doesnt have GPS enabled."));

                            //Show crouton and return the major setting to the value stored in the backup value.
                            Crouton.makeText(getActivity(), R.string.enable_GPS_provider, Style.ALERT, ((MainActivity) getActivity()).getContentFrame()).show();
                            SharedPreferences.Editor editor = prefs.edit();
                            // Writes back the value saved under the backup key, which calls this
                            // listener again with that value. If the backup is empty, the value
                            // becomes "" and the nested call takes the stop branch for the
                            // geofence service.
                            editor.putString(getResources().getString(R.string.setting_presence_detection_major_key), prefs.getString(getResources().getString(R.string.setting_presence_detection_major_original_value_key),""));
                            editor.commit();

                            //Redirect to the location settings after a short delay
                            new CountDownTimer(2500, 500) {

                                public void onTick(long millisUntilFinished) {

                                }

                                public void onFinish() {
                                    //Skip the redirect if the fragment was removed before the countdown finished.
                                    if (!isAdded()) return;

                                    redirectToLocationSettings();
                                }
                            }.start();

                        }else{
                            // Builds the static service intent that the next line reads, so this
                            // call must come first.
                            StandByService.generatePresenceGeofenceService(getContext());
                            getActivity().startService(StandByService.presenceGeofenceService);
                        }

                    }
                }else{
                    WarningDialogs.locationPermissionDisclosureDialog(getActivity(), true);
                }
            }else{
                //Stop geofencing if the major mode is set to anything else
                if (getActivity() != null && StandByService.presenceGeofenceService != null) getActivity().stopService(StandByService.presenceGeofenceService);
            }

            // Enable WiFi if it is turned off, since the 'wifi' major mode requires it
            if (majorModeString.equalsIgnoreCase("wifi")) {
                // The WiFi manager comes from the application context instead of the activity.
                WifiManager wifiManager = (WifiManager) ((StandByApplication) getActivity().getApplication()).getSystemService(Context.WIFI_SERVICE);

                if (!wifiManager.isWifiEnabled()) {
                    wifiManager.setWifiEnabled(true);
                    BusProvider.getBus().post(new PresenceAppLogEvent().setText("Presence detection: Automatically enabled WiFi, since " +
                            "it was turned off and this major detection mode requires WiFi."));
                }
            }
        }

        if(key.equals(getResources().getString(R.string.setting_presence_hide_persistent_notification_key))){
            // The notification itself is not changed here; the posted event tells subscribers to
            // rebuild it with the new visibility setting.
            BusProvider.getBus().post(new UpdateSessionNotificationEvent());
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

        // Either the GPS or the network provider being enabled counts as location being available
        // for geofencing.
        return enabledGPS || enabledNetwork;
    }

    public void redirectToLocationSettings() {

        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Request code 1 is not handled in onActivityResult, so returning from the settings screen
        // does not retry starting geofencing.
        startActivityForResult(intent,1);

    }
}
