package com.velrovia.standby_vanilla.fragments;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.dialogs.WarningDialogs;
import com.velrovia.standby_vanilla.events.TriggerUserResourceRemoteServerUpdateEvent;
import com.velrovia.standby_vanilla.events.logevents.AppLogEvent;
import com.velrovia.standby_vanilla.service.GeofenceTransitionsIntentService;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.CheckForAppUpdates;
import com.velrovia.standby_vanilla.util.CheckPermissions;
import com.velrovia.standby_vanilla.util.RequestPermissions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows each requirement as a row with a title, an info icon and a status icon, and keeps a top
 * banner that turns red when any essential requirement is unmet. Rows are rebuilt in onResume and
 * whenever Wi-Fi, location provider or Bluetooth state changes while the fragment is started.
 */
public class RequirementsFragment extends Fragment {

    /**
     * Holds one entry per essential requirement checked on the last pass. The length changes with
     * the Android version and settings, so no index has a fixed meaning; only "any false" is used.
     */
    private ArrayList<Boolean> isAllSetup = new ArrayList<>();
    private static final String TAG = RequirementsFragment.class.getCanonicalName();
    private MainActivity ma;
    private View view;
    private LinearLayout permissionsStatusLabelLayout;
    private TextView permissionsStatusLabel;
    /**
     * Public so the activity can match the result of the high-accuracy location dialog, which is
     * started on the activity rather than on this fragment.
     */
    public static final int REQUEST_CHECK_SETTINGS = 2222;
    private TextView footerNotification;

    /**
     * The receivers rebuild the whole page rather than one row, so a state change also refreshes
     * the banner. They rely on view having been set in onViewCreated.
     */
    private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setupView(view);
        }
    };

    private BroadcastReceiver gpsStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setupView(view);
        }
    };

    private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setupView(view);
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    // Android Lifecycle
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Kept for the fragment's lifetime; receivers, dialogs and permission requests all go
        // through this activity instance.
        ma = (MainActivity) getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);

        try{
            // The footer lives in the activity layout, not in this fragment's layout, so it is
            // looked up through the activity and may be absent.
            footerNotification = getActivity().findViewById(R.id.persistent_notification_container);
        }catch (NullPointerException e){
            e.printStackTrace();
        }

        ma.setTitle("Requirements");
        return inflater.inflate(R.layout.requirements_fragment, null);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(v, savedInstanceState);

        view = v;

        permissionsStatusLabelLayout = v.findViewById(R.id.permissions_status_label_layout);
        permissionsStatusLabel = v.findViewById(R.id.permissions_status_label);


    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();

        // Pushes the user resource to the server on entry as well as on leaving (onStop), so the
        // server sees the state both before and after the user changes anything here.
        BusProvider.getBus().post(new TriggerUserResourceRemoteServerUpdateEvent());
        setupView(view);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        try {
            // get menu inflater
            MenuInflater menuInflater = getActivity().getMenuInflater();

            // clear menu items
            menu.clear();

            // inflater menu for current content
            menuInflater.inflate(R.menu.requirements_menu_items, menu);

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.requirements_fragment_settings_menu_item) {
            // Intent to Open Application Preferences to Access All Permissions Settings Page
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", ma.getPackageName(), null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            return true;
        }

        return false;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registered on the activity in onStart and unregistered in onStop. The two must stay
        // paired, because unregistering a receiver that was never registered throws.
        IntentFilter intentFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        ma.registerReceiver(wifiStateReceiver, intentFilter);

        IntentFilter intentFilterGPS = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        ma.registerReceiver(gpsStateReceiver, intentFilterGPS);

        IntentFilter intentFilterBT = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        ma.registerReceiver(bluetoothStateReceiver, intentFilterBT);
    }

    @Override
    public void onStop() {
        super.onStop();

        ma.unregisterReceiver(wifiStateReceiver);
        ma.unregisterReceiver(gpsStateReceiver);
        ma.unregisterReceiver(bluetoothStateReceiver);

        // Trigger a remote server update of the user resource after closing the page
        BusProvider.getBus().post(new TriggerUserResourceRemoteServerUpdateEvent());
    }

    ///////////////////////////////////////////////////////////////////////////
    // Operation
    ///////////////////////////////////////////////////////////////////////////

    private void updateTopBannerStatus(ArrayList<Boolean> isAllSetup){

        // Runs after setupView has reset the banner to green, so it only ever switches the banner
        // to red. The log event is posted once per pass, however many entries are false.
        boolean hasSomeMissing = false;
        for(Boolean isSetupCompleted : isAllSetup){
            if(!isSetupCompleted) {
                permissionsStatusLabelLayout.setBackgroundColor(ma.getResources().getColor(R.color.red));
                permissionsStatusLabel.setText(getResources().getString(R.string.requirements_location_status_label_missing_text));
                hasSomeMissing = true;

            }
        }
        if(hasSomeMissing) BusProvider.getBus().post(new AppLogEvent().setCategory("Requirements").setText("Requirements: Missing requirements"));

    }

    /**
     * Order matters. The banner is reset to green first, then rows are given titles and listeners
     * or hidden, and only then does checkAllRequirementsAndUpdateView set the icons and collect
     * states that may turn the banner red.
     */
    private void setupView(View v) {
        AppSettings appSettings = new AppSettings(ma);

        // Reset Permission Status Label and Background Color to the "Fine" State
        permissionsStatusLabelLayout.setBackgroundColor(ma.getResources().getColor(R.color.green));
        permissionsStatusLabel.setText(getResources().getString(R.string.requirements_location_status_label_fine_text));

        // Hide the footer notification each time the page is set up
        if(footerNotification != null) footerNotification.setVisibility(View.GONE);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ma);
        // Defaults to an empty string when unset. That matches neither beacon type, so the
        // Bluetooth row is hidden.
        String minor_type = prefs.getString(ma.getResources().getString(R.string.setting_presence_detection_minor_key), "");

        // Setup Support Layers
        int androidVersionCode = Build.VERSION.SDK_INT;
        // The auto-revoke row exists only on Android 11 (API 30) and above. On older versions it
        // is hidden, and the checker adds no entry for it.
        if(androidVersionCode >= Build.VERSION_CODES.R) { // Build.VERSION_CODES.R = 30 ==> Android 11
            // block that is executed on Android 11
            setupRequirementItemInformation(v, R.id.disable_auto_revoke_permission_item_layout, getString(R.string.requirements_disable_auto_revoke_permissions), getResources().getString(R.string.disable_auto_revoke_permission_Android_11));

        }else{
            v.findViewById(R.id.disable_auto_revoke_permission_item_layout).setVisibility(View.GONE);
        }
        if(androidVersionCode >= Build.VERSION_CODES.Q){
            // block that is executed on Android 10+
            setupRequirementItemInformation(v, R.id.access_background_permission_item_layout, getString(R.string.requirements_access_background_permission), getResources().getString(R.string.requirements_location_description_android_10_while_using_app));

        }else{
            v.findViewById(R.id.access_background_permission_item_layout).setVisibility(View.GONE);
        }

        /**
         * Location Permissions
         */
        // Setup Location Permission Description According to User Permissions
        String location_permission_description;
        // On Android 10+ the text follows three states: background location granted gives the full
        // text, foreground only gives the while-using text, and neither gives the disabled text.
        if(androidVersionCode >= Build.VERSION_CODES.Q){
            // block that is executed on Android 10+
            location_permission_description = getResources().getString(R.string.requirements_location_description_android_10);
            if(!CheckPermissions.checkAccessBackgroundPermissions(ma)) {
                location_permission_description = getResources().getString(R.string.requirements_location_description_android_10_while_using_app);
                if (!CheckPermissions.checkLocationPermissions(ma))
                    location_permission_description = getResources().getString(R.string.requirements_location_description_android_10_disabled);
            }
        }else {
            location_permission_description = getResources().getString(R.string.requirements_location_description);
            if (!CheckPermissions.checkLocationPermissions(ma))
                location_permission_description = getResources().getString(R.string.requirements_location_description_disabled);
        }

        setupRequirementItemInformation(v, R.id.location_permission_item_layout, getResources().getString(R.string.requirements_location_title), location_permission_description);

        /**
         * Permission item setup START
         */

        /** Bluetooth (Needed for "Beacons" Presence Detection) */
        if(minor_type.equalsIgnoreCase("beacons") || minor_type.equalsIgnoreCase("meridian_beacons")) {
            setupRequirementItemInformation(v, R.id.bluetooth_permission_item_layout, getResources().getString(R.string.requirements_bluetooth_title), getResources().getString(R.string.requirements_bluetooth_description));
        }else{
            // Remove "Bluetooth" Requirement From Requirements Fragment If Not Needed
            View bluetooth_layout = v.findViewById(R.id.bluetooth_permission_item_layout);
            bluetooth_layout.setVisibility(View.GONE);
        }



        /** Camera Permission */
        setupRequirementItemInformation(v, R.id.camera_permission_item_layout, getResources().getString(R.string.requirements_camera_permission_title), getResources().getString(R.string.requirements_camera_description));

        /** Wi-fi Permission */
        setupRequirementItemInformation(v, R.id.wifi_permission_item_layout, getResources().getString(R.string.requirements_wifi_title), getResources().getString(R.string.requirements_wifi_description));

        /* Improve the Accuracy of Your Location */
        setupRequirementItemInformation(v, R.id.improve_location_accuracy_item_layout, getResources().getString(R.string.requirements_location_accuracy_title), getResources().getString(R.string.requirements_location_accuracy_description));

        /** Storage Permission */
        setupRequirementItemInformation(v, R.id.storage_permission_item_layout, getResources().getString(R.string.requirements_read_storage_permission_title), getResources().getString(R.string.requirements_storage_description));

        /**
         * Audio Permission (VOIP Calling AND Recording Audio Message on Alarms)
         */
        setupRequirementItemInformation(v, R.id.audio_permission_item_layout, getResources().getString(R.string.requirements_record_audio_permission_title), getResources().getString(R.string.requirements_audio_description));

        /**
         * Phone Permission (Needed for Group Call Button)
         */
        setupRequirementItemInformation(v, R.id.call_permission_item_layout, getResources().getString(R.string.requirements_call_phone_permission_title), getResources().getString(R.string.requirements_call_description));

        /**
         * Doze Permission
         */
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            setupRequirementItemInformation(v, R.id.doze_permission_item_layout, getResources().getString(R.string.requirements_doze_mode_title), getResources().getString(R.string.requirements_doze_description));
        }else{
            // Remove "Doze Mode" Requirement From Requirements Fragment If Android Version is Below Marshmallow
            View doze_layout = v.findViewById(R.id.doze_permission_item_layout);
            doze_layout.setVisibility(View.GONE);
        }

        /**
         * Location Services On/Off
         */
        LocationManager locationManager = (LocationManager)ma.getSystemService(Context.LOCATION_SERVICE);
        String locationServicesDescription = getResources().getString(R.string.requirements_gps_description);
        // If no LocationManager is returned, the enabled text is kept.
        if(locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) locationServicesDescription = getResources().getString(R.string.requirements_gps_description_disabled);
        setupRequirementItemInformation(v, R.id.gps_permission_item_layout, getResources().getString(R.string.requirements_location_services_title), locationServicesDescription);

        /**
         * Do Not Disturb Permission
         */
        setupRequirementItemInformation(v, R.id.do_not_disturb_permission_item_layout, getResources().getString(R.string.requirements_do_not_disturb_title), getResources().getString(R.string.requirements_disturb_description));

        /**
         * Draw Over Other Apps
         */
        setupRequirementItemInformation(v, R.id.draw_over_other_apps_permission_item_layout, getResources().getString(R.string.requirements_draw_over_other_title), getResources().getString(R.string.requirements_draw_over_other_description));

        /**
         * Version Check (If There is a New Update)
         */
        boolean newUpdateAvailable = appSettings.getBoolSetting("app_requirements__update_needed_check");
        // The update row is shown only while this flag is set. The checker adds its entry under
        // the same flag.
        if(newUpdateAvailable){
            // Show The "Update Available" Setting in The Requirements Fragment
            setupRequirementItemInformation(v, R.id.update_available_layout, getResources().getString(R.string.new_update_title), getResources().getString(R.string.new_update_description));

        }else{
            // Hide The "Update Available" Setting in The Requirements Fragment
            View update_available_layout = v.findViewById(R.id.update_available_layout);
            update_available_layout.setVisibility(View.GONE);
        }

        /**
         * Permission item setup END
         */

        // Update the Requirement Icons and Collect the Requirement States
        isAllSetup = checkAllRequirementsAndUpdateView(ma, v);

        //Update The Top Banner Status
        updateTopBannerStatus(isAllSetup);
    }

    /**
     * Setups Permissions Menu Item Information
     *
     * @param v View Current View Within Page
     * @param innerLayoutId The ID of The Current Layout
     * @param permissionTitle String Permission of Title
     * @param permissionDescription String Permission of Description
     */
    private void setupRequirementItemInformation(View v, int innerLayoutId, String permissionTitle, String permissionDescription){
        // Each row layout must contain requirement_title and checkbox_layout/requirement_info.
        // Clicks on the whole row go to requestPermission, which dispatches on the row's resource
        // entry name.
        LinearLayout innerLayout = (LinearLayout) v.findViewById(innerLayoutId);

        TextView permissions_title = innerLayout.findViewById(R.id.requirement_title);
        ImageView infoIcon = innerLayout.findViewById(R.id.checkbox_layout).findViewById(R.id.requirement_info);

        // Set Title
        permissions_title.setText(permissionTitle);

        // Set Onclick Action to Request Permission
        innerLayout.setOnClickListener(this::requestPermission);

        // Set Information Icon Dialog
        infoIcon.setOnClickListener(view -> {
            WarningDialogs.requirementInfoDialog(ma, permissionTitle, permissionDescription);
        });
    }

    /**
     * Setups the Permission Error State
     *
     * @param state Boolean Permitted
     * @param innerLayout LinearLayout Permission Access state
     */
    private static void setupErrorIconStatus(boolean state, LinearLayout innerLayout){
        // Shares the same status ImageView as the warning variant but does not set a drawable, so
        // it shows whatever image the view currently has. INVISIBLE keeps the row's spacing when
        // satisfied.
        ImageView warningIcon = innerLayout.findViewById(R.id.solve_layout).findViewById(R.id.requirement_check_warning_icon);
        if(state){
            warningIcon.setVisibility(View.INVISIBLE);
        }else{
            warningIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Setups the Permission Warning State
     *
     * @param state Boolean Permitted
     * @param innerLayout LinearLayout Permission Access state
     */
    private static void setupWarningIconStatus(boolean state, LinearLayout innerLayout){
        // Used for optional requirements. It forces the warning drawable, and its state is never
        // added to the banner list.
        ImageView warningIcon = innerLayout.findViewById(R.id.solve_layout).findViewById(R.id.requirement_check_warning_icon);
        warningIcon.setImageResource(R.drawable.ic_warning_icon);
        if(state){
            warningIcon.setVisibility(View.INVISIBLE);
        }else{
            warningIcon.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns an ArrayList With Boolean Status of Each Permission Type
     *
     * @param context Context
     * @param v View Current View
     *
     * @return ArrayList<Boolean>
     */
    public static ArrayList<Boolean> checkAllRequirementsAndUpdateView(Context context, View v){
        AppSettings appSettings = new AppSettings(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        ArrayList<Boolean> isAllSetup_ = new ArrayList<>();
        String minor_type = prefs.getString(context.getResources().getString(R.string.setting_presence_detection_minor_key), "");

        // Defaults to "[wifi, geo]", so location counts as required unless the stored value lacks
        // "geo". The test is a plain substring match.
        String functionalityMode = prefs.getString(context.getResources().getString(R.string.setting_presence_detection_major_allowed_values), "[wifi, geo]");
        // Defaults to false, so an unset value marks the update row as failing when the update
        // check is enabled.
        boolean isUpToDateState = prefs.getBoolean("is_up_to_date", false);

        // Defaults to true, so accuracy counts as fine until the settings check in
        // requestPermission stores false.
        boolean is_location_accuracy_on_state = prefs.getBoolean("is_location_accuracy_on", true);

        // Add Permissions Check for Created Setting Layers
        int androidVersionCode = Build.VERSION.SDK_INT;

        /**
         * Disable Auto-Revoke Permissions for Android 11+
         */
        if(androidVersionCode >= Build.VERSION_CODES.R) { // Build.VERSION_CODES.R = 30 ==> Android 11
            // block that is executed on Android 11
            isAllSetup_.add(CheckPermissions.checkAutoRevokePermissions(context));
            if(v != null) {
                setupErrorIconStatus(CheckPermissions.checkAutoRevokePermissions(context), v.findViewById(R.id.disable_auto_revoke_permission_item_layout));
            }
        }
        /**
         * Location permission is required only when "geo" presence detection is allowed
         */


        if(functionalityMode.contains("geo")) {

            /**
             * API29+ (Android 10+)
             */
            if(androidVersionCode >= Build.VERSION_CODES.Q) {
                // block that is executed on Android 10+
                isAllSetup_.add(CheckPermissions.checkAccessBackgroundPermissions(context));
                if(v != null){

                    // Side effect only when a view is given: with background location granted, any
                    // pending warning notification is cleared.
                    if(CheckPermissions.checkAccessBackgroundPermissions(context))  GeofenceTransitionsIntentService.cancelWarningNotification(context);

                    setupErrorIconStatus(CheckPermissions.checkAccessBackgroundPermissions(context), v.findViewById(R.id.access_background_permission_item_layout));
                }

            }else {
                // Below API29 (Android 10)
                isAllSetup_.add(CheckPermissions.checkLocationPermissions(context));
            }
            // On Android 10+ the list holds the background permission, while the location row's
            // icon reflects the foreground permission. The background row shows the background
            // state.
            if(v != null){
                setupErrorIconStatus(CheckPermissions.checkLocationPermissions(context), v.findViewById(R.id.location_permission_item_layout));
            }

        }else {
            // If the user doesn't need the location permission, we instead set the icon here as a warning if not set up
            // This is just a warning, not an error
            if(androidVersionCode >= Build.VERSION_CODES.Q) {

                // block that is executed on Android 10+
                if (v != null) {
                    // Doesn't show warning if location permission state is enabled
                    setupWarningIconStatus(CheckPermissions.checkAccessBackgroundPermissions(context), v.findViewById(R.id.location_permission_item_layout));
                }
            } else {
                if (v != null) {
                    // Doesn't show warning if location permission state is enabled
                    setupWarningIconStatus(CheckPermissions.checkLocationPermissions(context), v.findViewById(R.id.location_permission_item_layout));
                }
            }
        }


        /**
         * Audio permission is needed only if we are calling VOIP functionality or adding audio to alarms
         */
        if((appSettings.getBoolSetting("app_voip__can_call_voip")) || (appSettings.getBoolSetting("app_alarm_button__add_audio"))){
            isAllSetup_.add(CheckPermissions.checkAudioPermissions(context));
            if(v != null) setupErrorIconStatus(CheckPermissions.checkAudioPermissions(context), v.findViewById(R.id.audio_permission_item_layout));
        }else{
            if(v != null) setupWarningIconStatus(CheckPermissions.checkAudioPermissions(context), v.findViewById(R.id.audio_permission_item_layout));
        }

        /**
         * Phone Permission (if the Group Call Button setting is checked)
         * (Needed for Group Call Button)
         */
        if(appSettings.getBoolSetting("page_alarms_create_type_group_call")) {
            isAllSetup_.add(CheckPermissions.checkPhonePermissions(context));
            if(v != null) setupErrorIconStatus(CheckPermissions.checkPhonePermissions(context), v.findViewById(R.id.call_permission_item_layout));
        }else{
            if(v != null) setupWarningIconStatus(CheckPermissions.checkPhonePermissions(context), v.findViewById(R.id.call_permission_item_layout));
        }

        /**
         * Draw Over Other Apps Permission
         */
        isAllSetup_.add(CheckPermissions.checkDrawOnTopPermissions(context));
        if(v != null) setupErrorIconStatus(CheckPermissions.checkDrawOnTopPermissions(context), v.findViewById(R.id.draw_over_other_apps_permission_item_layout));

        /** Wi-fi Permission */

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Without a WifiManager, no entry is added and the Wi-Fi icon is left as it was.
        if (wifiManager != null) { // Device Supports Wifi
            if(v != null) setupErrorIconStatus(wifiManager.isWifiEnabled(), v.findViewById(R.id.wifi_permission_item_layout));
            isAllSetup_.add(wifiManager.isWifiEnabled());
        }

        /**
         * Location Services On/Off
         */
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        isAllSetup_.add(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        if(v != null) setupErrorIconStatus(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER), v.findViewById(R.id.gps_permission_item_layout));

        /** Improve the Accuracy of your Location State (Boolean) */
        if(v != null) setupErrorIconStatus(is_location_accuracy_on_state, v.findViewById(R.id.improve_location_accuracy_item_layout));
        isAllSetup_.add(is_location_accuracy_on_state);

        /**
         * Doze Permission
         */
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            isAllSetup_.add(CheckPermissions.checkDoze(context));
            if(v != null) setupErrorIconStatus(CheckPermissions.checkDoze(context), v.findViewById(R.id.doze_permission_item_layout));
        }

        /**
         * Do Not Disturb Permission
         */
        try {
            // A zen_mode of 0 is treated as satisfied. When it is non-zero, the requirement passes
            // only if alarms are among the allowed priority categories. Below Marshmallow a
            // non-zero mode adds no entry at all.
            if(Settings.Global.getInt(context.getContentResolver(), "zen_mode") != 0){

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

                    try {
                        // The categories are compared by their string form, so the match depends
                        // on the constant name appearing in priorityCategoriesToString's output.
                        String filter = NotificationManager.Policy.priorityCategoriesToString(notificationManager.getNotificationPolicy().priorityCategories);
                        if(filter.contains("PRIORITY_CATEGORY_ALARMS")) {
                            isAllSetup_.add(true);
                            if(v != null) setupErrorIconStatus(true, v.findViewById(R.id.do_not_disturb_permission_item_layout));
                        }else {
                            isAllSetup_.add(false);
                            if(v != null) setupErrorIconStatus(false, v.findViewById(R.id.do_not_disturb_permission_item_layout));
                        }
                    }catch (SecurityException e){
                        // A SecurityException while reading the policy counts as not satisfied,
                        // not as unknown.
                        e.printStackTrace();
                        isAllSetup_.add(false);
                        if(v != null) setupErrorIconStatus(false, v.findViewById(R.id.do_not_disturb_permission_item_layout));
                    }

                }
            } else{
                isAllSetup_.add(true);
                if(v != null) setupErrorIconStatus(true, v.findViewById(R.id.do_not_disturb_permission_item_layout));
            }
        } catch (Settings.SettingNotFoundException e) {
            // A missing zen_mode setting counts as satisfied.
            e.printStackTrace();
            isAllSetup_.add(true);
            if(v != null) setupErrorIconStatus(true, v.findViewById(R.id.do_not_disturb_permission_item_layout));
        }

        /**
         * Bluetooth (Needed for Presence Detection with Beacons)
         */
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) { //Device Supports Bluetooth

            // The icon is always updated when the device has an adapter. The state counts toward
            // the banner only for the beacon detection types that show this row.
            if(v != null) setupErrorIconStatus(BluetoothAdapter.getDefaultAdapter().isEnabled(), v.findViewById(R.id.bluetooth_permission_item_layout));
            if(minor_type.equalsIgnoreCase("beacons") || minor_type.equalsIgnoreCase("meridian_beacons")) isAllSetup_.add(mBluetoothAdapter.isEnabled());
        }

        /**
         * Version Check
         */
        boolean newUpdateAvailable = appSettings.getBoolSetting("app_requirements__update_needed_check");
        if(newUpdateAvailable){
            // isUpToDateState was read from preferences before this constructor runs, so this pass
            // uses the previously stored value.
            new CheckForAppUpdates(context);

            // Show the Error Icon on "Update Available" if the App is Not Up to Date
            if(v != null) setupErrorIconStatus(isUpToDateState, v.findViewById(R.id.update_available_layout));

            isAllSetup_.add(isUpToDateState);
        }

        /**
         * Non-Essential Permissions Sub-List
         */
        if(v != null) setupWarningIconStatus(CheckPermissions.checkCameraPermissions(context), v.findViewById(R.id.camera_permission_item_layout));
        if(v != null) setupWarningIconStatus(CheckPermissions.checkExternalStoragePermissions(context), v.findViewById(R.id.storage_permission_item_layout));

        return isAllSetup_;
    }

    /**
     * Returns a Map of The Current Requirement State
     *
     * @param context
     *
     * @return HashMap<String, Boolean>
     */
    public static HashMap<String, Boolean> getMapOfAllPermissions(Context context){
        // Unlike the list, this map mostly has fixed keys whatever the settings. system_bluetooth
        // is false when there is no adapter. auto_revoke_permissions is present only on API 30+.
        // system_dnd is absent when Do Not Disturb is on below Marshmallow.
        HashMap<String, Boolean> kvMap = new HashMap<String, Boolean>();

        /**
         * Background Location Permissions
         */
        // Add Permissions Check for Created Setting Layers
        int androidVersionCode = Build.VERSION.SDK_INT;
        // Before Android 10 there is no separate background location permission, so it is reported
        // as granted.
        if(androidVersionCode >= Build.VERSION_CODES.Q) {
            // block that is executed on Android 10+
            kvMap.put("permission_background_access", CheckPermissions.checkAccessBackgroundPermissions(context));
        }else{
            // Automatically Set Background Access Location Permission for API<29 Devices
            kvMap.put("permission_background_access", true);
        }

        /**
         * Permissions
         */
        // Add Location Permissions Layer Into The List
        kvMap.put("permission_location", CheckPermissions.checkLocationPermissions(context));

        // Add Audio Permissions
        kvMap.put("permission_audio", CheckPermissions.checkAudioPermissions(context));

        // Add Phone Permissions
        kvMap.put("permission_phone", CheckPermissions.checkPhonePermissions(context));

        // Add Draw over other Apps Permissions
        kvMap.put("permission_draw_on_top", CheckPermissions.checkDrawOnTopPermissions(context));

        // Add System Permission System Doze
        kvMap.put("system_doze_permission", CheckPermissions.checkDoze(context));

        /**
         * Non-Essential Permissions Sub-List
         */
        kvMap.put("permission_camera", CheckPermissions.checkCameraPermissions(context));
        kvMap.put("permission_storage", CheckPermissions.checkExternalStoragePermissions(context));

        // Add WiFi Permission
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        kvMap.put("system_wifi", wifiManager.isWifiEnabled());

        // Add Location Services System Permission (GPS+LOCATION)
        LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        kvMap.put("system_location_gps_provider", locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));

        // Add Do Not Disturb State
        try {
            // Same Do Not Disturb rules as in checkAllRequirementsAndUpdateView: mode 0, or a
            // missing setting, counts as true.
            if(Settings.Global.getInt(context.getContentResolver(), "zen_mode") != 0){

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

                    try {
                        String filter = NotificationManager.Policy.priorityCategoriesToString(notificationManager.getNotificationPolicy().priorityCategories);
                        if(filter.contains("PRIORITY_CATEGORY_ALARMS")) {
                            kvMap.put("system_dnd", true);
                        }else {
                            kvMap.put("system_dnd", false);
                        }
                    }catch (SecurityException e){
                        kvMap.put("system_dnd", false);
                    }

                }

            } else{
                kvMap.put("system_dnd", true);
            }

        } catch (Settings.SettingNotFoundException e) {
            kvMap.put("system_dnd", true);
        }

        // Add Bluetooth Permission
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) { // Device Supports Bluetooth
            kvMap.put("system_bluetooth", mBluetoothAdapter.isEnabled());
        }else{
            // Device Doesn't Support Bluetooth
            kvMap.put("system_bluetooth", false);
        }

        /**
         * Add Disable Auto-Revoke Permissions for Android 11+
         */
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            kvMap.put("auto_revoke_permissions", CheckPermissions.checkAutoRevokePermissions(context));
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        /** Improve your Location Accuracy Setting Requirement */
        boolean is_location_high_accuracy_on = prefs.getBoolean("is_location_accuracy_on", true);
        kvMap.put("is_location_accuracy_on", is_location_high_accuracy_on);

        return kvMap;
    }

    /**
     * Sets the onClick Permission Request Action for Permissions
     *
     * @param v View current Menu Item Layout
     */
    private void requestPermission(View v) {
        // Get Layout ID
        String idString = v.getResources().getResourceEntryName(v.getId());

        // Cases must match the row layout IDs exactly. An unmatched ID does nothing, and most
        // cases act only while the requirement is unmet.
        switch (idString) {
            case "location_permission_item_layout":
                // The disclosure dialog is shown whenever background location is missing, even if
                // foreground location is granted.
                if (!CheckPermissions.checkAccessBackgroundPermissions(ma))
                    WarningDialogs.locationPermissionDisclosureDialog(ma, true);
                break;
            case "call_permission_item_layout":
                RequestPermissions.requestPhonePermission(ma);
                break;
            case "audio_permission_item_layout":
                RequestPermissions.requestAudioPermission(ma);
                break;
            case "storage_permission_item_layout":
                RequestPermissions.requestStoragePermission(ma);
                break;
            case "camera_permission_item_layout":
                RequestPermissions.requestCameraPermission(ma);
                break;
            case "wifi_permission_item_layout":
                WifiManager wifiManager = (WifiManager) ma.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (!wifiManager.isWifiEnabled()) {
                    /*
                        Enabling Wi-Fi programmatically only works for regular apps below API29,
                        so we also send them to the Wi-Fi Settings to enable it
                     */
                    wifiManager.setWifiEnabled(true);
                    startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                }
                break;
            case "do_not_disturb_permission_item_layout":
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The current icon visibility is used as the state, so this relies on the last
                    // setupView pass having set the icon.
                    ImageView warningIcon = v.findViewById(R.id.solve_layout).findViewById(R.id.requirement_check_warning_icon);
                    if (warningIcon.getVisibility() == View.VISIBLE) {
                        //We can't programmatically set this, so we send them to the "Do Not Disturb Settings" instead
                        startActivity(new Intent(Settings.ACTION_ZEN_MODE_PRIORITY_SETTINGS));
                    }
                }
                break;
            case "draw_over_other_apps_permission_item_layout":
                if (!CheckPermissions.checkDrawOnTopPermissions(ma))
                    WarningDialogs.drawOverlayDialog(ma).show();
                break;
            case "access_background_permission_item_layout":
                // Background location is requested only after foreground location is granted;
                // otherwise foreground is requested first.
                if (CheckPermissions.checkLocationPermissions(ma)) {
                    RequestPermissions.requestAccessBackgroundPermission(ma);
                } else {
                    RequestPermissions.requestLocationPermission(ma);
                }
                break;
            case "bluetooth_permission_item_layout":
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter != null) { //Device Supports Bluetooth
                    if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                        // Calls enable() first and also opens Bluetooth settings, so the user can
                        // turn it on when the direct call has no effect.
                        BluetoothAdapter.getDefaultAdapter().enable();
                        startActivity(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS));
                    }
                }
                break;
            case "gps_permission_item_layout":
                LocationManager locationManager = (LocationManager) ma.getSystemService(Context.LOCATION_SERVICE);
                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    //We can't programmatically set this, so we send them to the "Location Settings" instead
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));

                }
                break;

            case "doze_permission_item_layout":
                if (!CheckPermissions.checkDoze(ma)) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        // We can't programmatically set this, so we send them to the "Doze mode" in settings instead
                        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                        startActivity(intent);
                    }
                }
                break;
            case "disable_auto_revoke_permission_item_layout":
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (!CheckPermissions.checkAutoRevokePermissions(ma)) {
                        // We can't programmatically set this, so we show the Android 11 "Information Dialog" instead
                        WarningDialogs.revokePermissionDialog(ma);
                    }
                }
                break;
            case "improve_location_accuracy_item_layout":
                //Improve the Accuracy of your Location
                LocationRequest mLocationRequestHighAccuracy = new LocationRequest();
                mLocationRequestHighAccuracy.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                LocationSettingsRequest locationSettingsRequest = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequestHighAccuracy).build();

                // Asks Play services whether the device settings satisfy a high-accuracy request.
                // The outcome is stored in is_location_accuracy_on, which the accuracy row reads
                // on the next pass.
                Task<LocationSettingsResponse> result = LocationServices.getSettingsClient(ma).checkLocationSettings(locationSettingsRequest);
                result.addOnCompleteListener(task -> {

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ma);
                    SharedPreferences.Editor editor = prefs.edit();

                    try {
                        LocationSettingsResponse response = task.getResult(ApiException.class);

                        Log.d(TAG, "requestHighAccuracy: " + response.toString());

                        // set accuracy as true
                        editor.putBoolean("is_location_accuracy_on", true);
                        // commit() writes synchronously, so the value is stored before any
                        // resolution dialog is shown.
                        editor.commit();

                    } catch (ApiException exception) {

                        // Any ApiException stores false before the status code is examined,
                        // including codes that open no dialog.
                        editor.putBoolean("is_location_accuracy_on", false);
                        editor.commit();

                        switch (exception.getStatusCode()) {
                            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                // Location settings are not satisfied. But could be fixed by showing the
                                // user a dialog.
                                try {
                                    // Cast to a resolvable exception.
                                    ResolvableApiException resolvable = (ResolvableApiException) exception;
                                    // Show the dialog by calling startResolutionForResult()
                                    resolvable.startResolutionForResult(ma, REQUEST_CHECK_SETTINGS);
                                } catch (IntentSender.SendIntentException e) {
                                    // Ignore the error.
                                } catch (ClassCastException e) {
                                    // Ignore, should be an impossible error.
                                }
                                break;
                            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                // Location settings are not satisfied. However, we have no way to fix the
                                // settings so we won't show the dialog.
                                break;
                        }

                    }

                });
                break;
            case "update_available_layout":
                String appPackageName = "";
                try {
                    appPackageName = getContext().getPackageName();
                } catch (NullPointerException e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }

                // An empty name means the context lookup failed; no store page is opened.
                if (!appPackageName.equals("")) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        // Fallback for devices with no app handling the market: scheme; the same
                        // package is opened in the browser.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }

                break;
        }
    }
}
