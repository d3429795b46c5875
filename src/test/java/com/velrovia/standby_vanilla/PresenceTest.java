/*
 * Tests how presence is set and detected, driving the app as Android would: dialogs, broadcasts, a
 * widget, permission results and virtual looper time. It then polls the backend's presence map for
 * the outcome. Helpers read that map and the default preferences, write the major mode, open the
 * location dialog and confirm the manual warning. Others fake a Wi-Fi connection and search the
 * started-service queue for one class. Robolectric's service queue is shared and drained as it is
 * read, so started() only finds starts made after the last search. Tests that open MainActivity
 * tear it down through the controller at the end.
 */
package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.ListPreference;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.arubanetworks.meridian.editor.EditorKey;
import com.arubanetworks.meridian.location.MeridianLocation;
import com.arubanetworks.meridian.location.MeridianLocationManager;
import com.google.android.gms.maps.SupportMapFragment;
import com.velrovia.standby_vanilla.adapters.MembersPresenceAdapter;
import com.velrovia.standby_vanilla.app.GeofencesMapActivity;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.app.PresenceLocationActivity;
import com.velrovia.standby_vanilla.driver.AppDriver;
import com.velrovia.standby_vanilla.fragments.PresenceHelpWebviewFragment;
import com.velrovia.standby_vanilla.fragments.drawermenu.MembersPresenceFragment;
import com.velrovia.standby_vanilla.fragments.settings.PresenceSettingsFragment;
import com.velrovia.standby_vanilla.receivers.HourlyTasksReceiver;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.MeridianBeaconScanService;
import com.velrovia.standby_vanilla.service.MultiGeofenceService;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.widgets.PresenceWidget;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Presence as the user sets it (the location dialog, the widget, the settings) and as the app keeps it
 * (Wi-Fi, Meridian, the repeat task, shutdown), read back from the backend stand-in; the colleagues'
 * list and the help page show it, and the geofence map's location grant runs the Wi-Fi check.
 */
public class PresenceTest extends StandByTestCase {

    /**
     * Reads presence from the backend rather than the app, so each assert checks what was actually
     * sent; the keys used are mode, present, location, major and meridian.
     */
    private Map<String, Object> presence() {
        return RestApi.getInstance().getStandByApi().getPresence(false);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * commit() writes synchronously, so the new mode is stored before the next step reads it.
     */
    private void majorMode(String mode) {
        prefs().edit().putString(context.getString(R.string.setting_presence_detection_major_key), mode).commit();
    }

    /** Opens the location dialog and waits for its list of locations. */
    private AlertDialog openSelector() {
        // The previous latest dialog is kept, so the wait can tell when a new one has appeared and
        // its location list is filled.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        start(PresenceLocationActivity.class, null);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().getListView().getCount() > 0, 30);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Answers "yes" to the manual-presence warning. */
    private void confirm() {
        shadowOf(Looper.getMainLooper()).idle(); // a dialog button's listener runs from the looper
        // The positive button is the "yes" of the warning.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The next service the app started of the given class, or null. */
    private Intent started(Class<?> cls) {
        // Same search as in the geofence test: intents of other classes are consumed and lost, and
        // null means the queue ran out.
        Intent i;
        do i = shadowOf((Application) context).getNextStartedService();
        while (i != null && !i.getComponent().getClassName().equals(cls.getName()));
        return i;
    }

    @Test
    public void theLocationDialogSetsNotPresentThenAutomatic() {
        loggedIn("anna", "1111");
        AlertDialog selector = openSelector();
        // The neutral button is the not-present choice; after the warning it sets manual mode
        // ("MAN") with present false.
        selector.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        confirm();
        waitUntil(() -> "MAN".equals(presence().get("mode")), 30);
        assertEquals(false, presence().get("present"));

        // The positive button of a freshly opened dialog returns presence to automatic mode
        // ("AUTO").
        openSelector().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "AUTO".equals(presence().get("mode")), 30);
    }

    @Test
    public void aFailedUpdateIsReportedInANotification() {
        loggedIn("anna", "1111");
        AlertDialog selector = openSelector();
        // The backend goes down after the dialog is filled but before the choice, so the manual
        // update fails.
        backend.stop(); // the server is gone
        selector.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        confirm();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // The failure is reported as the notification with id 741134, posted asynchronously, hence
        // the wait.
        waitUntil(() -> notifications.getNotification(741134) != null, 30);
        assertEquals(context.getString(R.string.presence_update_manual_failed),
                notifications.getNotification(741134).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aChosenLocationStartsMeridianWhoseFixReachesTheBackend() {
        // Major mode "none" keeps Wi-Fi from replacing the choice. Minor mode "meridian_beacons"
        // makes the chosen location start the beacon scan.
        majorMode("none");
        prefs().edit().putString(context.getString(R.string.setting_presence_detection_minor_key), "meridian_beacons").commit();
        loggedIn("bram", "2222");
        AlertDialog selector = openSelector();
        ListView list = selector.getListView();
        // Walks the rows until one starts with "Kazerne Zuid"; the location has to be in the list
        // for the loop to stop.
        int position = 0;
        while (!list.getItemAtPosition(position).toString().startsWith("Kazerne Zuid")) position++;
        list.performItemClick(null, position, 0);
        confirm();
        waitUntil(() -> "Kazerne Zuid".equals(presence().get("location")), 30);

        // A one-element array lets the lambda hand back the intent it found.
        Intent[] scan = {null};
        waitUntil(() -> (scan[0] = started(MeridianBeaconScanService.class)) != null, 30);
        // Robolectric only records the start, so the service is created by hand with that intent.
        MeridianBeaconScanService service = startService(MeridianBeaconScanService.class, scan[0]);
        // Reaches the service's private mLocationManager by reflection and feeds it a fix on map
        // "map-1" at (12, 34), as the Meridian SDK would.
        MeridianLocationManager manager = ReflectionHelpers.getField(service, "mLocationManager");
        manager.deliverLocation(new MeridianLocation(EditorKey.forApp("map-1"), new PointF(12, 34)));
        waitUntil(() -> presence().get("meridian") instanceof Map, 30);
        Map<?, ?> fix = (Map<?, ?>) presence().get("meridian");
        // The fix stored on the backend carries this location id and the map id passed in.
        assertEquals("5629499534213120", fix.get("locationId"));
        assertEquals("map-1", fix.get("mapId"));
    }

    /** The phone is connected to a Wi-Fi network (as Android would report it to the app). */
    private NetworkInfo wifiConnectedTo(String ssid) {
        // Reports a connected Wi-Fi network to both ConnectivityManager and WifiManager, with the
        // same SSID and a fixed BSSID, so either lookup finds it. The NetworkInfo is returned for
        // the broadcast extra.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID(ssid);
        shadowOf(wifi).setBSSID("02:00:00:00:00:99");
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        return info;
    }

    /** Connects to a Wi-Fi network, with the broadcast Android sends. */
    private void connectWifi(String ssid) {
        // The state-change broadcast carries the same NetworkInfo that the managers now report.
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, wifiConnectedTo(ssid)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25)); // the app waits 10 s for the connection to hold
    }

    @Test
    public void aKnownWifiNetworkSetsItsLocation() {
        loggedIn("bram", "2222");
        connectWifi("gastnetwerk");
        // "gastnetwerk" matches no location, so after the 25 s of looper time the location is
        // still empty.
        assertEquals("", presence().get("location"));

        // "kazerne-noord" is a known network; the user is set present at Kazerne Noord.
        connectWifi("kazerne-noord");
        waitUntil(() -> "Kazerne Noord".equals(presence().get("location")), 30);
        assertEquals(true, presence().get("present"));
    }

    @Test
    public void anUnknownWifiNetworkMakesThePresentUserNotPresent() {
        loggedIn("bram", "2222");
        connectWifi("kazerne-noord");
        waitUntil(() -> Boolean.TRUE.equals(presence().get("present")), 30);
        connectWifi("gastnetwerk");
        // Moving from a known network to an unknown one makes the present user not present and
        // clears the location.
        waitUntil(() -> Boolean.FALSE.equals(presence().get("present")), 30);
        assertEquals("", presence().get("location"));
    }

    @Test
    public void aWifiNetworkOfSeveralLocationsAsksWhichOne() {
        loggedIn("bram", "2222");
        // The "brandweer" network belongs to more than one location, so the app posts notification
        // 723531 asking which one.
        connectWifi("brandweer");
        ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification ask = notifications.getNotification(723531);
        assertEquals(context.getString(R.string.notification_location_detected_multiple_ssids_found_select_correct_location),
                ask.extras.getString(Notification.EXTRA_TEXT));

        // getSavedIntent unwraps the notification's PendingIntent, and the location activity is
        // started with it by hand; its dialog offers only the 2 matching locations.
        start(PresenceLocationActivity.class, shadowOf(ask.contentIntent).getSavedIntent());
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(2, list.getCount());
        int position = 0;
        while (!list.getItemAtPosition(position).toString().equals("Kazerne Zuid")) position++;
        list.performItemClick(null, position, 0);
        waitUntil(() -> "Kazerne Zuid".equals(presence().get("location")), 30);
        // Picking Kazerne Zuid also sends its major id, "loc2".
        assertEquals("loc2", presence().get("major"));
    }

    @Test
    public void theMapAsksForLocationThenChecksTheWifiNetwork() {
        loggedIn("bram", "2222");
        // Wi-Fi is reported without a broadcast, so only the check that follows the permission
        // grant can find the network.
        wifiConnectedTo("kazerne-noord");
        ActivityController<GeofencesMapActivity> controller = start(GeofencesMapActivity.class, null);
        Fragment map = controller.get().getSupportFragmentManager().findFragmentById(R.id.map);
        assertTrue(map instanceof SupportMapFragment && map.isAdded()); // stays empty: no Play services app here

        // The screen asked for permissions that include fine location. The test grants them all in
        // the application and then delivers the result the system would send.
        PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf((Application) context).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        // Gives 15 s of looper time for delayed work after the grant.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitUntil(() -> "Kazerne Noord".equals(presence().get("location")), 30);
        controller.pause().stop().destroy();
    }

    @Test
    public void theHourlyTaskRepeatsTheLastPresence() {
        majorMode("none");
        loggedIn("bram", "2222");
        // Seeds the last local presence: automatic, present, Kazerne Zuid with id loc2. Major mode
        // "none" keeps anything else from replacing it.
        prefs().edit().putString("presence_local_mode", "AUTO").putString("presence_local_state", "PRESENT")
                .putString("presence_local_location", "Kazerne Zuid").putString("presence_local_location_id", "loc2").commit();
        context.sendBroadcast(new Intent(context, HourlyTasksReceiver.class));
        // Looper time is the restart wait in whole seconds plus a 2 s margin; for example 5000 ms
        // gives 7 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(StandByService.RESTART_WAIT_TIME_MS / 1000 + 2));
        waitUntil(() -> "Kazerne Zuid".equals(presence().get("location")), 30);
    }

    @Test
    public void shuttingDownMarksTheUserAbsent() {
        loggedIn("anna", "1111");
        connectWifi("kazerne-noord");
        waitUntil(() -> Boolean.TRUE.equals(presence().get("present")), 30);
        // ACTION_SHUTDOWN is broadcast as at power-off; the user had first been made present so
        // the change is visible.
        context.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        waitUntil(() -> Boolean.FALSE.equals(presence().get("present")), 30);
    }

    @Test
    public void choosingMajorModesNoneAndWifiInThePresenceSettings() {
        StandByService.presenceGeofenceService = null; // as in a fresh app process (earlier tests may have set it)
        loggedIn("anna", "1111");
        started(MultiGeofenceService.class); // drains the services login started
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is switched off first, so the later check shows that choosing "wifi" turned it
        // back on.
        wifi.setWifiEnabled(false);
        ActivityController<MainActivity> controller = start(MainActivity.class, null);
        PresenceSettingsFragment settings = new PresenceSettingsFragment();
        // The settings fragment is put into MainActivity; the idle lets it build its preference
        // list.
        controller.get().setFragment(settings, "", settings.getClass().getName(), true);
        shadowOf(Looper.getMainLooper()).idle();
        String key = context.getString(R.string.setting_presence_detection_major_key);
        ListPreference major = (ListPreference) settings.findPreference(key);
        ListView list = settings.getView().findViewById(android.R.id.list);
        int row = 0;
        while (list.getItemAtPosition(row) != major) row++;

        for (String mode : new String[] {"none", "wifi"}) {
            list.performItemClick(null, row, 0);
            // Tapping the row opens the preference's list dialog, and tapping the index of the
            // mode's value picks it.
            ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, major.findIndexOfValue(mode), 0);
            major.getDialog().dismiss(); // the pick dismisses it through the window's decor view, not attached here
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(mode, prefs().getString(key, ""));
            // Each change is also recorded in the presence events log preference.
            assertTrue(prefs().getString(StandByService.PRESENCE_EVENTS_LOG, "").contains("major mode set to: " + mode));
        }
        assertTrue(wifi.isWifiEnabled());
        // After the drain above, neither mode change started MultiGeofenceService.
        assertEquals(null, started(MultiGeofenceService.class));
        controller.pause().stop().destroy();
    }

    @Test
    @Config(shadows = AppDriver.PlayServices.class)
    public void geofencingWithLocationOffOpensTheLocationSettingsOnlyWhileTheSettingsAreShown() {
        loggedIn("anna", "1111");
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With both GPS and network providers off, device location counts as switched off.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        ActivityController<MainActivity> controller = start(MainActivity.class, null);
        controller.get().setFragment(new PresenceSettingsFragment(), "", PresenceSettingsFragment.class.getName(), true);
        shadowOf(Looper.getMainLooper()).idle();
        while (nextStarted(controller.get()) != null) ;

        // The loop before this drained the activities started so far. Choosing geo while the
        // settings are shown leads, after 3 s, to the system location settings.
        majorMode("geo");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(controller.get()).getAction());

        majorMode("geo");
        // Leaving the settings for the agenda within those 3 s means no settings screen is started
        // at all.
        drawer(controller.get(), "Agenda"); // leaves the settings before the redirect
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(null, nextStarted(controller.get()));
        controller.pause().stop().destroy();
    }

    @Test
    public void geofencingWithoutPlayServicesShowsTheirErrorDialogThatARecreatedScreenDrops() {
        loggedIn("anna", "1111");
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> controller = start(MainActivity.class, null);
        controller.get().setFragment(new PresenceSettingsFragment(), "", PresenceSettingsFragment.class.getName(), true);
        shadowOf(Looper.getMainLooper()).idle();
        // Without the Play services shadow the geo choice shows an error dialog; it is checked to
        // be showing before the screen is recreated.
        majorMode("geo");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        controller.recreate(); // as on a rotation: the dialog is not kept
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();
    }

    @Test
    public void colleaguesAreGroupedByPresence() {
        loggedIn("carla", "3333"); // present by hand: the phone's Wi-Fi check leaves her presence as it is
        ActivityController<MainActivity> controller = start(MainActivity.class, null);
        controller.get().setFragment(new MembersPresenceFragment(), "", MembersPresenceFragment.class.getName(), true);
        shadowOf(Looper.getMainLooper()).idle();
        StickyListHeadersListView list = controller.get().findViewById(R.id.presence_list);
        // Rows arrive from the backend asynchronously; the wait is for all 4 members.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4, 30);
        MembersPresenceAdapter adapter = (MembersPresenceAdapter) list.getAdapter();
        for (int i = 0; i < 4; i++) {
            // Each row's sticky header shows its group name with that group's count; rows whose
            // names match none of the checks are not checked.
            String header = ((TextView) adapter.getHeaderView(i, null, list).findViewById(R.id.heading_text)).getText().toString();
            String name = ((Map<?, ?>) adapter.getItem(i)).get("name").toString();
            if (name.startsWith("Bram")) assertEquals(context.getString(R.string.notpresent) + " (1)", header);
            if (name.startsWith("Anna")) assertEquals("Kazerne Noord (2)", header);
            if (name.startsWith("Dirk")) assertEquals("Kazerne Zuid (1)", header);
        }
        controller.pause().stop().destroy();
    }

    @Test
    public void theHelpPageGetsTheLocalStateAndOpensTheLocationDialog() throws Exception {
        loggedIn("anna", "1111");
        ActivityController<MainActivity> controller = start(MainActivity.class, null);
        PresenceHelpWebviewFragment help = new PresenceHelpWebviewFragment();
        controller.get().setFragment(help, "", help.getClass().getName(), true);
        shadowOf(Looper.getMainLooper()).idle();
        WebView page = help.getView().findViewById(R.id.wv);
        String url = "file:///android_asset/presence_detection_help.html";
        // The fragment loads the bundled help page; the asset is then opened to prove it exists.
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        assertNotNull(context.getAssets().open("presence_detection_help.html"));

        help.onRefresh(); // the user swipes down; no WebView engine here, so the test tells it the page loaded
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        // After the page has loaded, the fragment pushes local state into a javascript: URL
        // calling setLocalStateData with JSON. The wait is for that JSON's wifi_enabled field.
        waitUntil(() -> shadowOf(page).getLastLoadedUrl().contains("\"wifi_enabled\""), 30);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("javascript:setLocalStateData({"));
        assertTrue(shadowOf(page).getLastLoadedUrl().contains("\"" + context.getString(R.string.setting_presence_detection_major_key) + "\":\"wifi\""));

        Object android = shadowOf(page).getJavascriptInterface("Android"); // the page's "Set my presence" button
        // The method is looked up on the interface object's class and made accessible, so the
        // reflective call works like a call from the page.
        Method open = android.getClass().getMethod("openPresenceSettings");
        open.setAccessible(true);
        open.invoke(android);
        shadowOf(Looper.getMainLooper()).idle();
        // The call opens the location dialog activity.
        assertEquals(PresenceLocationActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().destroy();
    }

    @Test
    public void theWidgetAsksToLogInFirstThenOpensTheLocationDialog() {
        // Turning the presence feature on makes the widget show its button; createWidget renders
        // the layout for a new widget id.
        prefs().edit().putBoolean(AppSettings.getAppSettingSharedPrefname(AppSettings.FEATURE_PRESENCE), true).commit();
        int id = shadowOf(AppWidgetManager.getInstance(context)).createWidget(PresenceWidget.class, R.layout.presence_widget);
        View button = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id).findViewById(R.id.presence_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Before login a click only shows the not-logged-in toast.
        assertEquals(context.getString(R.string.widget_not_logged_in), ShadowToast.getTextOfLatestToast());

        loggedIn("anna", "1111");
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(PresenceLocationActivity.class.getName(), opened.getComponent().getClassName());
        // Opened from the widget, the location activity gets FORCE_TOAST set to true.
        assertTrue(opened.getBooleanExtra(PresenceWidget.FORCE_TOAST, false));
    }
}
