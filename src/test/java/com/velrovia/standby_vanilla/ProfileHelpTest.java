/*
 * Drives the profile, requirements and help screens of MainActivity against the local backend
 * server that the base class starts, as a user who is logged in before each test. Each test
 * reaches its screen through open, which taps a drawer item and then a row. It reads what the
 * screen shows through screen. Work done on worker threads is awaited with waitUntil. Some tests
 * write preferences and then replace MainActivity with a new instance, so that the new instance
 * builds its drawer and screens from those values.
 */
package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.velrovia.standby_vanilla.app.AppLogsActivity;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.app.ProfileActivity;
import com.velrovia.standby_vanilla.fragments.settings.PreferenceFragment;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.util.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Profiles, the photo upload, requirements, reporting an issue, the logs, About with the developer mode, and the Flexwerkapp page. */
public class ProfileHelpTest extends StandByTestCase {

    /**
     * Built in logIn. Tests that restart MainActivity destroy this controller and keep only the
     * new activity in main, so later calls through this controller act on a destroyed activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private SharedPreferences prefs;

    @Before
    public void logIn() {
        // Starts StandByService, asserts that the login succeeded and registers the binding, so
        // MainActivity can bind the service when it is created below.
        loggedIn("anna", "1111");
        // an installed app is signed (the logs list the signatures)
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .signatures = new Signature[] {new Signature("00")};
        // Default preferences; the developer and sync tests read the app's flags from here.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        controller = start(MainActivity.class, null);
        main = controller.get();
    }

    /**
     * Both taps idle the main looper, so the chosen screen is in content_frame when this returns.
     * A missing drawer item or row fails with an AssertionError.
     */
    private void open(int drawerItem, int row) {
        drawer(main, main.getString(drawerItem));
        tapRow(main.findViewById(R.id.base_screen_list_view), main.getString(row));
    }

    /**
     * Text of the visible TextViews under content_frame, one per line; empty when the frame is not
     * shown.
     */
    private String screen() {
        return shownText(main.findViewById(R.id.content_frame));
    }

    @Test
    public void ownProfileShowsTheUserAndUploadsAPhotoFromTheCamera() {
        // Granted before the tap, so the camera option is expected to start the capture intent at
        // once.
        shadowOf((Application) context).grantPermissions(Manifest.permission.CAMERA);
        open(R.string.navigation_settings, R.string.settings_screen_my_profile);
        waitUntil(() -> screen().contains("Anna de Vries"), 10);
        assertTrue(screen(), screen().contains("anna@demo.test"));

        main.findViewById(R.id.profile_avatar).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.camera_option).performClick();
        Intent camera = nextStarted(main);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // An 8x8 bitmap under "data", the extra in which ACTION_IMAGE_CAPTURE returns a thumbnail
        // when no output file is given.
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        // Success is judged on the server: the test waits until the backend's user record has a
        // non-empty avatarId.
        waitUntil(() -> !RestApi.getInstance().getStandByApi().getUserData("anna").get("avatarId").equals(""), 10);
    }

    @Test
    public void aColleaguesProfileAfterMyOwnShowsTheColleagueThenMineShowsMe() {
        open(R.string.navigation_settings, R.string.settings_screen_my_profile);
        waitUntil(() -> screen().contains("anna@demo.test"), 10);
        drawer(main, main.getString(R.string.navigation_presence));
        StickyListHeadersListView list = main.findViewById(R.id.presence_list);
        // The presence list loads from the backend; it is ready once four entries are present.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4, 30);
        int bram = 0;
        while (!((Map<?, ?>) list.getAdapter().getItem(bram)).get("name").toString().startsWith("Bram")) bram++;
        // getView with a null convert view builds a fresh row, so the row need not be on screen to
        // be clicked.
        list.getAdapter().getView(bram, null, list.getWrappedList()).performClick();
        waitUntil(() -> screen().contains("bram@demo.test"), 10);
        // Going back to the own profile must replace the colleague's data with the user's own.
        open(R.string.navigation_settings, R.string.settings_screen_my_profile);
        waitUntil(() -> screen().contains("anna@demo.test"), 10);
    }

    @Test
    public void anotherUsersProfileOpensByUuid() {
        // Opened directly with the colleague's id as the uuid extra, without going through the
        // presence list.
        ProfileActivity profile = start(ProfileActivity.class,
                new Intent(context, ProfileActivity.class).putExtra("uuid", "bram")).get();
        waitUntil(() -> shownText(profile.getWindow().getDecorView()).contains("Bram Jansen")
                && shownText(profile.getWindow().getDecorView()).contains("+31612345672"), 10);
    }

    @Test
    public void requirementsShowWhatIsMissingAndAskForIt() {
        open(R.string.navigation_settings, R.string.settings_screen_requirements);
        View call = main.findViewById(R.id.call_permission_item_layout);
        // The warning icon shows while CALL_PHONE is not granted.
        assertEquals(View.VISIBLE, call.findViewById(R.id.requirement_check_warning_icon).getVisibility());
        call.performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf((Application) context).grantPermissions(Manifest.permission.CALL_PHONE);
        // Pausing and resuming stands for the system permission dialog; on resume the screen
        // checks again and hides the icon.
        controller.pause().resume(); // the permission screen came and went
        assertEquals(View.INVISIBLE, call.findViewById(R.id.requirement_check_warning_icon).getVisibility());
    }

    @Test
    public void reportingAnIssueNeedsADescriptionThenMailsTheLogs() {
        open(R.string.navigation_help, R.string.help_screen_report_issue);
        assertEquals("Anna de Vries", ((EditText) main.findViewById(R.id.report_issue_name)).getText().toString());
        main.findViewById(R.id.report_issue_send_button).performClick();
        // Runs the posted validation, so its message is on screen before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen().contains("Please fill the missing fields"));
        // With an empty description nothing starts; nextStarted skips the battery-optimisation
        // requests.
        assertNull(nextStarted(main));

        ((EditText) main.findViewById(R.id.report_issue_description_edit_text)).setText("Geen geluid bij alarm");
        main.findViewById(R.id.report_issue_send_button).performClick();
        // The mail is built off the main thread, so the test polls until some activity start is
        // recorded.
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 10);
        // The started intent carries the mail intent in EXTRA_INTENT, as a chooser does.
        Intent mail = nextStarted(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("support@helpdesk.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("Description: Geen geluid bij alarm") && body.contains("Local state:"));
    }

    @Test
    public void viewLogsShowsTheLocalState() {
        open(R.string.navigation_help, R.string.help_screen_view_logs);
        // Robolectric only records started activities, so the test launches AppLogsActivity itself
        // from the recorded intent.
        AppLogsActivity logs = start(AppLogsActivity.class, nextStarted(main)).get();
        TextView text = logs.findViewById(R.id.presence_logs);
        waitUntil(() -> text.getText().toString().contains("Local state:"), 10);
    }

    @Test
    public void touchingTheVersionMakesADeveloperWhoCanSyncTheSettings() {
        open(R.string.navigation_help, R.string.settings_screen_about);
        View version = main.findViewById(R.id.app_version_and_name);
        assertTrue(((TextView) version).getText().toString().contains("2.31.2"));
        // Seventeen ACTION_DOWN events on the version text are expected to switch on developer
        // mode.
        for (int i = 0; i < 17; i++) version.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(prefs.getBoolean("IS_DEVELOPER", false));

        // opened again, the app has the developer settings, whose sync reloads the settings from the backend
        String clickToCall = AppSettings.getAppSettingSharedPrefname(AppSettings.FEATURE_CLICK_TO_CALL);
        // Set to false so that a sync bringing it back to true can be seen.
        prefs.edit().putBoolean(clickToCall, false).commit();
        // A new MainActivity is needed for the developer item to appear in the drawer.
        controller.pause().stop().destroy();
        main = start(MainActivity.class, null).get();
        drawer(main, main.getString(R.string.navigation_dev));
        PreferenceFragment dev = (PreferenceFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        ListView list = dev.getView().findViewById(android.R.id.list);
        int position = 0;
        while (list.getItemAtPosition(position) != dev.findPreference(main.getString(R.string.sync_toggles_and_settings))) position++;
        boolean[] synced = {false}; // told as the app's screens are told, on the main thread
        // |= keeps the flag true once the click-to-call key has been written as true, even if
        // later changes follow.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (p, key) -> synced[0] |= clickToCall.equals(key) && p.getBoolean(key, false);
        prefs.registerOnSharedPreferenceChangeListener(listener);
        list.performItemClick(null, position, 0);
        // The listener runs on the main thread, which waitUntil keeps idling.
        waitUntil(() -> synced[0], 10);
    }

    @Test
    public void theFlexwerkappPageOpensFromTheDrawerWhenSet() {
        // Turns on the in-app page and points its URL at the backend, then restarts the activity
        // so the drawer item appears.
        prefs.edit().putBoolean(AppSettings.getAppSettingSharedPrefname(AppSettings.FLEXWERK_IN_APP), true)
                .putString(AppSettings.getAppSettingSharedPrefname("flexwerk_url"), endpoint() + "/flexwerk").commit();
        controller.pause().stop().destroy();
        main = start(MainActivity.class, null).get();
        drawer(main, "Flexwerkapp");
        // The fragment's root view is the WebView itself.
        WebView page = (WebView) main.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView();
        assertEquals(endpoint() + "/flexwerk", shadowOf(page).getLastLoadedUrl());
    }
}
