/*
 * MainActivity hosts the main screen. onCreate picks the first layout that inflates, keeps the
 * content frame and footer view, and acts on extras in the launching intent; onNewIntent does the
 * same for later intents. Extras can navigate to a page, show dialogs (one of which can log the
 * user out) or announce location detection after a first login. A footer TextView is refreshed
 * from connectivity, settings and requirement checks on resume, on back press, on network events
 * and from three broadcast receivers that are registered in onStart and unregistered in onStop.
 * onResume also checks Play Services and the overlay permission, and posts a version test at most
 * once a day; a failed test shows a dialog that logs out on OK.
 */
package com.velrovia.standby_vanilla.app;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.dialogs.WarningDialogs;
import com.velrovia.standby_vanilla.events.RequestSSIDPresenceCheckEvent;
import com.velrovia.standby_vanilla.events.RestartGeofenceServiceEvent;
import com.velrovia.standby_vanilla.events.TestVersion;
import com.velrovia.standby_vanilla.events.logevents.PresenceAppLogEvent;
import com.velrovia.standby_vanilla.fragments.RequirementsFragment;
import com.velrovia.standby_vanilla.fragments.drawermenu.MessagesFragment;
import com.velrovia.standby_vanilla.receivers.NetworkConnectionUpdateReceiver;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.CheckPermissions;
import com.velrovia.standby_vanilla.util.EasyTracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;

public class MainActivity extends BaseActivity {

    private final MainActivity self = this;

    public static String TAG = "com.velrovia.standby_vanilla.app.MainActivity";

    public static final String USER_STATUS_DEMO = "demo_user";

    /**
     * Set only by processIntentExtras, when a first-login intent arrives and the location-only
     * setting is false; otherwise it stays null.
     */
    public Crouton crouton;

    /**
     * Intent extra keys read by processIntentExtras. A title shows an OK dialog with the content
     * as its message, and a true logout flag makes OK call standByService.logout().
     */
    public static final String EXTRA_ALERT_TITLE = "alertTitle";
    public static final String EXTRA_ALERT_CONTENT = "alertContent";
    public static final String EXTRA_ALERT_LOGOUT = "alertLogout";

    /**
     * The value becomes the message of a dialog titled with the app name and closed by a single
     * button.
     */
    public static final String EXTRA_DISPLAY_NOTIFICATION_MESSAGE = "display_notification";

    /**
     * Its value is matched against the four page constants below in forceGoToPage; any other value
     * only gets logged.
     */
    public final static String EXTRA_GO_TO_PAGE = "navigate_to";
    public final static String EXTRA_GO_TO_ALARM_DETAILS = "page_alarm_details";
    public final static String EXTRA_GO_TO_INBOX = "page_inbox";
    public final static String EXTRA_GO_TO_OUTBOX = "page_outbox";
    public final static String EXTRA_GO_TO_ALERTS = "page_alerts";

    /**
     * Only the presence of this extra is checked; its value is never read.
     */
    public final static String IS_FIRST_TIME_LOGIN = "is_first_time_login";

    /**
     * Assigned in onCreate after the layout is set. It stays null when every layout fails, because
     * onCreate returns before the assignment.
     */
    private ViewGroup contentFrame;

    /**
     * Created in onCreate before any layout is set, so it exists even when onCreate returns early.
     * onResume passes it to the overlay-permission check and onPause dismisses it.
     */
    AlertDialog alert;

    /**
     * Default shared preferences, assigned as the last step of onCreate and read by
     * onRequestPermissionsResult.
     */
    SharedPreferences prefs;
    /**
     * The same view that checkPersistentNotification looks up again by id; checkRequirements
     * writes its warning text and click handler.
     */
    TextView footerNotification;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A failing super.onCreate is reported to the tracker as an "Error" event with the
        // exception message, and setup continues anyway.
        try{
            super.onCreate(savedInstanceState);
        } catch (Exception e){
            EasyTracker.getTracker(getApplicationContext()).sendEvent("Error", "Crash on savedInstanceState", e.getMessage(), null);
            e.printStackTrace();
        }



        alert = WarningDialogs.drawOverlayDialog(this).create();

        /**
         * Set the main view
         * If inflating a layout fails, fall back to the next alternative layout.
         */


        try
        {
            setContentView(R.layout.main_activity);
        }
        catch (Exception e)
        {
            // Each failed layout shows a toast and sends a "LayoutCrash" event naming the next
            // fallback (Goto2, Goto3, Goto4) before trying that layout.
            Toast.makeText(this, "Layout alternatief: 2", Toast.LENGTH_LONG).show();
            EasyTracker.getTracker(getApplicationContext()).sendEvent("LayoutCrash", "Goto2", "", null);

            try
            {
                setContentView(R.layout.main_activity_2);
            } catch (Exception e2)
            {
                Toast.makeText(this, "Layout alternatief: 3", Toast.LENGTH_LONG).show();
                EasyTracker.getTracker(getApplicationContext()).sendEvent("LayoutCrash", "Goto3", "", null);

                try {
                    setContentView(R.layout.main_activity_3);
                } catch (Exception e3)
                {
                    Toast.makeText(this, "Layout alternatief: 4", Toast.LENGTH_LONG).show();
                    EasyTracker.getTracker(getApplicationContext()).sendEvent("LayoutCrash", "Goto4", "", null);

                    try
                    {
                        setContentView(R.layout.main_activity_4);
                    } catch (Exception e4)
                    {
                        e.printStackTrace();
                        // Returning here skips all remaining setup, so the content frame, footer
                        // view and prefs stay null and the intent extras are never processed.
                        return;
                    }
                }
            }
        }
        Log.w(TAG, "[MainActivity] onCreate");

        // Set the content frame (this is our main content, it gets reshuffled a lot so keep track of it)
        this.contentFrame = (ViewGroup) findViewById(R.id.content_frame);
        footerNotification = findViewById(R.id.persistent_notification_container);

        tryEnableNavigationDrawer();
        // processIntentExtras does not read the prefs field, so prefs can be assigned after it.
        processIntentExtras(getIntent());

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Used as the parent view for the first-login crouton.
     */
    public ViewGroup getContentFrame() {
        return this.contentFrame;
    }

    /**
     * Returns true only on SUCCESS. Recoverable errors show the Play Services dialog with request
     * code PLAY_SERVICES_RESOLUTION_REQUEST, and onResume ignores the result.
     */
    private boolean checkPlayServices() {
    	try {
	        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
	        if (resultCode != ConnectionResult.SUCCESS) {
	            // Only recoverable codes get the resolution dialog. Other codes are just logged,
	            // and any exception also yields false.
	            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
	                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
	                        StandByService.PLAY_SERVICES_RESOLUTION_REQUEST).show();
	            } else {
	                Log.i(BASETAG, "This device is not supported.");
	            }
	            return false;
	        }
	        return true;
    	} catch (Exception e) {
    		e.printStackTrace();
    		return false;
    	}
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        // Extras are handled in a fixed order: page navigation, the title alert, the notification
        // message, then first login. All of them can fire for a single intent.
        processIntentExtras(newIntent);
    }

    private void processIntentExtras(Intent intent) {
        if (intent.hasExtra(EXTRA_GO_TO_PAGE)) {
            forceGoToPage(intent);
            Log.i(TAG, "onNewIntent EXTRA_GO_TO_PAGE: " + intent.getStringExtra(EXTRA_GO_TO_PAGE));
            // Each handled key is removed from both the given intent and getIntent(), so a later
            // pass over getIntent() does not repeat the action.
            intent.removeExtra(EXTRA_GO_TO_PAGE);
            getIntent().removeExtra(EXTRA_GO_TO_PAGE);
        }
        if (intent.hasExtra(EXTRA_ALERT_TITLE)) {
            // Copied into a final local so the click listener can use it; a missing flag counts as
            // false, meaning no logout.
            final boolean logout = intent.getBooleanExtra(EXTRA_ALERT_LOGOUT, false);
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle(intent.getStringExtra(EXTRA_ALERT_TITLE))
                    .setMessage(intent.getStringExtra(EXTRA_ALERT_CONTENT))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (logout) {
                                standByService.logout();
                            }
                        }
                    });
            builder.show();

            // Clearing the title, logout and content keys keeps this dialog from being shown again
            // for the same intent.
            intent.removeExtra(EXTRA_ALERT_TITLE);
            getIntent().removeExtra(EXTRA_ALERT_TITLE);
            intent.removeExtra(EXTRA_ALERT_LOGOUT);
            getIntent().removeExtra(EXTRA_ALERT_LOGOUT);
            intent.removeExtra(EXTRA_ALERT_TITLE);
            getIntent().removeExtra(EXTRA_ALERT_TITLE);
            intent.removeExtra(EXTRA_ALERT_CONTENT);
            getIntent().removeExtra(EXTRA_ALERT_CONTENT);
        }

        if (intent.hasExtra(EXTRA_DISPLAY_NOTIFICATION_MESSAGE)) {
            Log.w(TAG, "[onNewIntent] Display AlertDialog with provided message");
            new android.app.AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(intent.getStringExtra(EXTRA_DISPLAY_NOTIFICATION_MESSAGE))
                    .setNeutralButton(getResources().getString(R.string.btn_close), null)
                    .show();

            intent.removeExtra(EXTRA_DISPLAY_NOTIFICATION_MESSAGE);
            getIntent().removeExtra(EXTRA_DISPLAY_NOTIFICATION_MESSAGE);
        } else {
            Log.w(TAG, "[onNewIntent] Don't display AlertDialog with provided message: " + intent.getStringExtra(EXTRA_DISPLAY_NOTIFICATION_MESSAGE));
        }

        if(intent.hasExtra(MainActivity.IS_FIRST_TIME_LOGIN)){
            // When the "bhv_telefoon_only" setting is false, a crouton about detecting the
            // location is shown in the content frame for 5000 ms.
            Boolean useLocationRequiredForPresence = getStandByApplication().getAppSettings().getBoolSetting("bhv_telefoon_only");
            if(!useLocationRequiredForPresence) {
                crouton = Crouton.makeText(this, getApplicationContext().getString(R.string.main_activity_detecting_location_text), Style.INFO, getContentFrame())
                        .setConfiguration(new Configuration.Builder()
                                .setDuration(5000)
                                .build());
                crouton.show();
            }
            // Only the given intent loses this key; on the onCreate path that intent is
            // getIntent() itself.
            intent.removeExtra(MainActivity.IS_FIRST_TIME_LOGIN);
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        checkPlayServices();
        checkPersistentNotification();
        // The overlay dialog built in onCreate is handed over each time the activity resumes.
        CheckPermissions.checkDrawOverlays(this, alert);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The version test runs when at least 24*60*60*1000 = 86,400,000 ms have passed since the
        // stored time, and the default of 0 makes the first resume always run it. For example, if
        // the last check was at T, a resume at T+86,399,999 skips it and a resume at T+86,400,000
        // posts it.
        long previousVersionCheck = prefs.getLong("previousVersionCheck", 0);
        long currentTime = System.currentTimeMillis();
        if (currentTime - previousVersionCheck >= 24*60*60*1000) {
            try {
                // The answer arrives in onTestVersionResponse through the bus.
                BusProvider.getBus().post(new TestVersion.Request(this.getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // The timestamp is stored even when the package lookup fails, so the next attempt
            // waits another day.
            prefs.edit().putLong("previousVersionCheck", currentTime).commit();
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with onResume, which passes the same dialog back to the overlay check.
        alert.dismiss();

    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // Going back can change the visible screen, so the footer is recomputed afterwards.
        checkPersistentNotification();

    }

    @Override
    public void onStartServiceRequest() {
        super.onStartServiceRequest();
        Log.d(TAG, "onStartServiceRequest");
    }

    @Override
    public void onStopServiceRequest() {
        Log.d(TAG, "onStopServiceRequest");
        super.onStopServiceRequest();
    }

    /**
     * Alerts, inbox and outbox open MessagesFragment and select tab 0, 1 or 2. Alarm details opens
     * AlarmDetailsActivity for the intent's incident_id. A null or empty page name only logs.
     */
    public void forceGoToPage(Intent intent){
        String pageName = intent.getStringExtra(EXTRA_GO_TO_PAGE);
        if(pageName != null && !pageName.equals("")){
            int selectedTab = -1;
            switch (pageName) {
                case EXTRA_GO_TO_ALERTS:
                case EXTRA_GO_TO_OUTBOX:
                case EXTRA_GO_TO_INBOX:
                    setFragment(new MessagesFragment(), null, MessagesFragment.class.getName(), true);

                    // This starting value is always replaced, because the inner switch covers all
                    // three cases that reach it.
                    selectedTab = 2;
                    switch (pageName){
                        case EXTRA_GO_TO_ALERTS:
                            selectedTab = 0;
                            break;
                        case EXTRA_GO_TO_INBOX:
                            selectedTab = 1;
                            break;
                        case EXTRA_GO_TO_OUTBOX:
                            selectedTab = 2;
                            break;
                    }
                    break;
                case EXTRA_GO_TO_ALARM_DETAILS:
                    if(intent.hasExtra("incident_id")){
                        String incidentId = intent.getStringExtra("incident_id");

                        Bundle alarmDetailsBundle = new Bundle();
                        alarmDetailsBundle.putString("incident_id", incidentId);
                        // The flag tells AlarmDetailsActivity it was reached from the alarm path;
                        // without an incident_id a log event is posted instead.
                        alarmDetailsBundle.putBoolean("is_coming_from_alarm_screen", true);
                        Intent alarmDetailsIntent = new Intent(getBaseContext(), AlarmDetailsActivity.class);
                        alarmDetailsIntent.putExtras(alarmDetailsBundle);
                        startActivity(alarmDetailsIntent);
                    } else {
                        BusProvider.getBus().post(new PresenceAppLogEvent().setText("No incident ID found to redirect to the alarm details screen"));
                    }
                    break;
            }

            // The fragment now in content_frame is cast to MessagesFragment. A null result skips
            // the tab switch, and a failed cast is caught and logged.
            if (selectedTab != -1) {
                try {
                    MessagesFragment msgFragment = (MessagesFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
                    if (msgFragment != null) {
                        EasyTracker.getTracker(getApplicationContext()).sendEvent("NavigateTo", "MessageTab", selectedTab+"", null);
                        msgFragment.forceGoToTabIndex(selectedTab);
                    }
                } catch (Exception e) {
                    Log.i(TAG, "Could not cast to MessagesFragment");
                    e.printStackTrace();
                }
            }

            Log.w(TAG, "Navigated to: " + pageName);
        } else {
            Log.w(TAG, "Navigate to: pageName empty or not given");
        }
    }

    /**
     * Returns the stored XMPP username, or null when none has been saved.
     */
    public String getLoggedInUserId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getString(getString(R.string.sp_xmpp_username_key), null);
    }

    @Subscribe
    public void onTestVersionResponse(TestVersion.Response response) {
        // Only a failed test shows the update-required dialog, and pressing OK logs the user out.
        if (!response.isPassed()) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.updaterequired_title))
                    .setMessage(getString(R.string.updaterequired_content))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            standByService.logout();
                        }
                    });
            builder.show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);

        SharedPreferences.Editor editor = sharedPref.edit();
        // Request code REQUEST_CHECK_SETTINGS records the location accuracy answer. Result codes
        // other than OK or CANCELED leave the preference untouched and skip the refresh.
        if (requestCode == RequirementsFragment.REQUEST_CHECK_SETTINGS) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    editor.putBoolean("is_location_accuracy_on", true);
                    editor.commit();
                    // The requirement checks are re-run so they see the new accuracy preference;
                    // their returned list is not used here.
                    RequirementsFragment.checkAllRequirementsAndUpdateView(this,null);
                    break;
                case Activity.RESULT_CANCELED:
                    editor.putBoolean("is_location_accuracy_on", false);
                    editor.commit();
                    RequirementsFragment.checkAllRequirementsAndUpdateView(this,null);
                    break;
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The loop stops at the shorter of the two arrays. Only granted fine or background
        // location permissions act: "geo" restarts the geofence service when one exists, "wifi"
        // requests an SSID presence check, and any other value, including the empty default, does
        // nothing. Granting both permissions in one result posts the event twice.
        for(int i = 0; i < permissions.length && i < grantResults.length; i++) {
            String permission = permissions[i];
            if (permission.equals("android.permission.ACCESS_FINE_LOCATION") || permission.equals("android.permission.ACCESS_BACKGROUND_LOCATION")) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    String majorPresenceDetection = prefs.getString(getResources().getString(R.string.setting_presence_detection_major_key), "");
                    if (majorPresenceDetection.equalsIgnoreCase("geo") || majorPresenceDetection.equalsIgnoreCase("wifi")) {
                        if (majorPresenceDetection.equalsIgnoreCase("geo")) {
                            if (StandByService.presenceGeofenceService != null) {
                                BusProvider.getBus().post(new RestartGeofenceServiceEvent("mainactivity-permissionsresult"));
                            }
                        } else if (majorPresenceDetection.equalsIgnoreCase("wifi")) {
                            BusProvider.getBus().post(new RequestSSIDPresenceCheckEvent());
                        }
                    }
                }
            }
        }
    }

//Listen to most changes of network connectivity
    @Override
    @Subscribe
    public void onNetworkConnectionUpdate(NetworkConnectionUpdateReceiver.NetworkConnectionUpdateEvent evt) {
        super.onNetworkConnectionUpdate(evt);
        // A connectivity change can switch the footer between its offline text and hidden.
        checkPersistentNotification();
    }

    /**
     * If any entry is false, the footer shows the requirements warning and becomes visible; for
     * [true, false, true] the warning shows. An all-true or empty list changes nothing here. The
     * click handler that opens RequirementsFragment is set in every case.
     */
    private void checkRequirements(ArrayList<Boolean> isEnabledList) {
        for (Boolean isEnabled: isEnabledList) {
            if (isEnabled == false) {
                footerNotification.setText(getResources().getString(R.string.requirements_warning_message_dashboard));
                footerNotification.setVisibility(View.VISIBLE);
            }
        }

        footerNotification.setOnClickListener(view -> {
            setFragment(new RequirementsFragment(), getResources().getString(R.string.settings_screen_requirements), RequirementsFragment.class.getName(), true);
        });
    }

    private void checkPersistentNotification(){
        // The container is looked up on every call and all work is skipped when the current layout
        // lacks it.
        TextView notificationContainer = (TextView) findViewById( R.id.persistent_notification_container);
        if (notificationContainer != null){
            if (!isDeviceOnline()) {
                // Show the user's phone number in the offline footer when the agenda page is enabled
                String userPhone = PreferenceManager.getDefaultSharedPreferences(this).getString("CHANNEL_PHONE", null);
                Boolean isTelefoonistDienstVanTheFuture = getStandByApplication().getAppSettings().getBoolSetting("page_agenda");
                if (userPhone != null && isTelefoonistDienstVanTheFuture) {
                    notificationContainer.setText(getString(R.string.notification_footer_offline_phonenumber, userPhone));
                } else {
                    notificationContainer.setText(getString(R.string.notification_footer_offline));
                }
                notificationContainer.setVisibility(View.VISIBLE);
            } else {
                notificationContainer.setVisibility(View.GONE);
            }

            // This runs after the online check, so a failed requirement can overwrite the offline
            // text and show the footer even while online.
            Boolean hasRequirementsScreen = getStandByApplication().getAppSettings().getBoolSetting("app_requirements_screen");
            if (hasRequirementsScreen){
                ArrayList<Boolean> isEnabledList = RequirementsFragment.checkAllRequirementsAndUpdateView(this,null);
                checkRequirements(isEnabledList);
            }
        }
    }

/**
 * Each of the three receivers only recomputes the footer, reacting to Wi-Fi state, location
 * provider and Bluetooth state changes.
 */
private BroadcastReceiver wifiStateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
        MainActivity.this.checkPersistentNotification();
    }
};

private BroadcastReceiver gpsStateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
        MainActivity.this.checkPersistentNotification();
    }
};

private BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
        MainActivity.this.checkPersistentNotification();
    }
};

@Override
public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop. unregisterReceiver throws for a
        // receiver that is not registered, so the two lists must stay in step.
        IntentFilter wifiStateFilter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(wifiStateReceiver, wifiStateFilter);
        IntentFilter gpsStateFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        registerReceiver(gpsStateReceiver, gpsStateFilter);
        IntentFilter bluetoothStateFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothStateReceiver, bluetoothStateFilter);
}
    @Override
    public void onStop() {
        super.onStop();
        // Unregisters the same three instances that onStart registered, so no broadcasts reach the
        // activity after it stops.
        unregisterReceiver(this.wifiStateReceiver);
        unregisterReceiver(this.gpsStateReceiver);
        unregisterReceiver(this.bluetoothStateReceiver);
    }


}
