/*
 * Robolectric tests that drive the app's activities, receivers and StandByService against a
 * locally launched BackendServer. Each test checks the outcome through the REST API, the shadowed
 * notification manager or the queue of started intents and services. Much of the work happens on
 * worker threads, so checks poll with waitUntil instead of asserting at once, and queued
 * main-looper work is run with idle or idleFor. Tests that need other server data relaunch the
 * backend on an edited copy of its data file and point the saved HTTP endpoint at it.
 */
package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.squareup.otto.Subscribe;
import com.velrovia.standby_vanilla.app.AlarmComposeActivity;
import com.velrovia.standby_vanilla.app.LoaderActivity;
import com.velrovia.standby_vanilla.app.LoginActivity;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.app.OnboardingActivity;
import com.velrovia.standby_vanilla.backend_entities.incident.Incident_row;
import com.velrovia.standby_vanilla.events.TestVersion;
import com.velrovia.standby_vanilla.receivers.AppUpdateReceiver;
import com.velrovia.standby_vanilla.receivers.BootReceiver;
import com.velrovia.standby_vanilla.receivers.DailyTasksReceiver;
import com.velrovia.standby_vanilla.receivers.DailyVersionUpdateCheckReceiver;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.rest.StandByRestService;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.Cryptography;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import backend.BackendServer;

/**
 * The account around the session: onboarding's test alarm, logging out, logging in again after a restart,
 * the service notification, the version checks, server settings in the drawer and the device report.
 */
public class AccountTest extends StandByTestCase {

    /**
     * One Jackson mapper, used both to parse the resources reply and to read and rewrite the
     * backend data file.
     */
    private static final ObjectMapper M = new ObjectMapper();

    private StandByRestService api() {
        return RestApi.getInstance().getStandByApi();
    }

    @Test
    public void onboardingsTestAlarmGoesToTheUserOnly() {
        loggedIn("anna", "1111");
        // The pager jumps straight to the last slide; idling the main looper lets that change go
        // through before the slide's view is looked up.
        ActivityController<OnboardingActivity> controller = start(OnboardingActivity.class, null);
        OnboardingActivity onboarding = controller.get();
        int last = onboarding.getSlides().size() - 1;
        onboarding.getPager().setCurrentItem(last);
        shadowOf(Looper.getMainLooper()).idle();

        // Clicking the image placeholder on the last slide sends the test alarm, whose receivers
        // must then be the logged-in user alone.
        onboarding.getSlides().get(last).getView().findViewById(R.id.onboarding_image_placeholder_id).performClick();

        // The newest alarm is polled until its text matches, because the alarm reaches the backend
        // some time after the click.
        waitUntil(() -> "Test alarm".equals(api().getRecentAlarms(1).get(0).getText()), 30);
        Incident_row alarm = api().getRecentAlarms(1).get(0);
        assertEquals(Arrays.asList("anna"), alarm.getAlarmConfiguration().getReceivers());
        // Done is pressed only after the onboarding-finished flag shows up in the user's backend
        // resources, and MainActivity must then be the next activity started.
        waitUntil(() -> resources().path(OnboardingActivity.DID_FINISH_ONBOARDING).asBoolean(), 30);
        onboarding.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        assertNotNull(nextStarted(MainActivity.class));
        controller.close();
    }

    @Test
    public void logoutEndsTheSessionAndShowsTheLoginScreen() throws IOException {
        loggedIn("anna", "1111");
        ActivityController<MainActivity> controller = start(MainActivity.class, null);
        MainActivity main = controller.get();
        String session = RestApi.getInstance().getSessionToken();

        ListView drawer = main.findViewById(R.id.drawer_menu);
        // The logout item is found by its label, so the test does not depend on the drawer order.
        // The dialog's negative button is the one that goes on with the logout.
        int logout = drawerItems(main).indexOf(main.getString(R.string.navigation_logout));
        drawer.performItemClick(drawer.getAdapter().getView(logout, null, drawer), logout, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertLoginScreenSaysLoggedOut();
        // The stored password is set to an empty string, not removed, so getString returns "" and
        // not the null default.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(context).getString(StandByService.XMPP_PASSWORD_KEY, null));
        waitUntil(() -> RestApi.getInstance().getSessionToken() == null, 30);
        // A raw request carrying the old session header must get 403, which shows the server ended
        // the session and not only the app.
        HttpURLConnection old = (HttpURLConnection) new URL(endpoint() + "/mobile/presence").openConnection();
        old.setRequestProperty("X-SESSION_ID", session);
        assertEquals(403, old.getResponseCode());
        // After a fresh login, the presence reads absent and the push key is empty on the backend,
        // so the logout cleared both there.
        RestApi.getInstance().login("anna", Cryptography.md5("1111"), endpoint());
        assertEquals(false, api().getPresence(false).get("present"));
        assertEquals("", resources().get("GCMKey").asText());
        controller.close();
    }

    @Test
    public void afterABootTheServiceLogsInWithTheStoredLogin() {
        // Stored credentials plus the boot broadcast play a device restart. The service is then
        // started by hand with the intent that BootReceiver queued.
        storeLogin("1111");
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setComponent(new ComponentName(context, BootReceiver.class)));
        shadowOf(Looper.getMainLooper()).idle();
        StandByService service = startService(StandByService.class, startedService());

        // The service has to create a mobile agent and put the user's display name and login at
        // the end of its foreground notification text. The device report then appears as
        // app_android in the resources.
        waitUntil(() -> service.getMobileAgent() != null && text(shadowOf(service).getLastForegroundNotification())
                .endsWith("Anna de Vries (anna)"), 30);
        waitUntil(() -> resources().has("app_android"), 30);
    }

    @Test
    public void aWrongStoredPinAfterAnUpdateShowsLoginFailed() {
        // The stored PIN does not match the backend. After the package-replaced broadcast, the
        // main looper runs for the restart delay before the service starts.
        storeLogin("9999");
        context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setComponent(new ComponentName(context, AppUpdateReceiver.class)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StandByService.RESTART_WAIT_TIME_MS));
        startService(StandByService.class, startedService());

        waitUntil(() -> notification(R.string.login_failed_after_reboot_title) != null, 30);
        Notification failed = notification(R.string.login_failed_after_reboot_title);
        // Tapping the login-failed notification must open LoaderActivity.
        assertEquals(LoaderActivity.class.getName(), shadowOf(failed.contentIntent).getSavedIntent().getComponent().getClassName());
        assertNotNull(notification(R.string.settings_screen_requirements)); // the update's check of the permissions
    }

    @Test
    public void theServiceNotificationShowsTheUserAndItsAlarmButtons() throws Exception {
        // The notification-button setting and the dashboard create-alarm setting are both on
        // before login. The test then expects two actions: quick alarm first, compose second.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.setting_alarm_notification_button_key), true)
                .putBoolean(AppSettings.getAppSettingSharedPrefname(AppSettings.DASHBOARD_CREATE_ALARM), true).commit();
        StandByService service = loggedIn("anna", "1111");
        waitUntil(() -> text(shadowOf(service).getLastForegroundNotification()).endsWith("Anna de Vries (anna)"), 30);
        Notification.Action[] actions = shadowOf(service).getLastForegroundNotification().actions;

        assertEquals(context.getString(R.string.notification_quick_alarm), actions[0].title.toString());
        assertEquals(context.getString(R.string.notification_compose_alarm), actions[1].title.toString());
        assertEquals(AlarmComposeActivity.class.getName(), shadowOf(actions[1].actionIntent).getSavedIntent().getComponent().getClassName());
        // Up to 100 recent alarms are counted before firing the quick-alarm PendingIntent; a
        // larger count afterwards shows that the action created an alarm.
        int before = api().getRecentAlarms(100).size();
        actions[0].actionIntent.send();
        waitUntil(() -> api().getRecentAlarms(100).size() > before, 30);
    }

    @Test
    public void aVersionBelowTheMinimumMustUpdateAndLogsOut() throws IOException {
        // The minimum version is set above the version the app reports. The update-required dialog
        // must then appear, and its positive button logs the user out.
        backendWith(data -> data.with("versions").put("minimum", "2.32.0"));
        loggedIn("anna", "1111");
        ActivityController<MainActivity> main = start(MainActivity.class, null);

        waitUntil(() -> updateRequired() != null, 30);
        updateRequired().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertLoginScreenSaysLoggedOut();
        waitUntil(() -> RestApi.getInstance().getSessionToken() == null, 30);
        main.close();
    }

    @Test
    public void theCurrentVersionPassesTheCheck() {
        List<Boolean> passed = new ArrayList<>();
        // An anonymous subscriber collects each TestVersion response. BusProvider delivers them on
        // the main thread, and the list is read only after the wait.
        Object listener = new Object() {
            @Subscribe
            public void onTestVersionResponse(TestVersion.Response response) {
                passed.add(response.isPassed());
            }
        };
        // It is registered before login, so the check the service makes right after login is not
        // missed.
        BusProvider.getBus().register(listener);
        loggedIn("anna", "1111");
        ActivityController<MainActivity> main = start(MainActivity.class, null);

        waitUntil(() -> passed.size() == 2, 30); // the service's check after login and the screen's daily one
        BusProvider.getBus().unregister(listener);
        assertEquals(Arrays.asList(true, true), passed);
        assertNull(updateRequired());
        main.close();
    }

    @Test
    public void theDailyCheckNotifiesOfANewVersion() throws IOException {
        // The available and minimum versions are both raised. The daily receiver's check must then
        // post a notification titled with the new version that opens the store listing, and set
        // is_up_to_date to false.
        backendWith(data -> data.with("versions").put("available", "2.32.0").put("minimum", "2.32.0"));
        loggedIn("anna", "1111");
        context.sendBroadcast(new Intent(context, DailyVersionUpdateCheckReceiver.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StandByService.RESTART_WAIT_TIME_MS));

        String title = context.getString(R.string.new_update_title) + " (2.32.0)";
        waitUntil(() -> notification(title) != null, 30);
        assertEquals("market://details?id=" + context.getPackageName(),
                shadowOf(notification(title).contentIntent).getSavedIntent().getDataString());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_up_to_date", true));
    }

    @Test
    public void aServerSettingHidesItsDrawerItem() throws IOException {
        // With page_messages off on the server, the messages item must be gone from the drawer
        // while the alarm item stays.
        backendWith(data -> data.with("settings").put("page_messages", false));
        loggedIn("anna", "1111");
        ActivityController<MainActivity> main = start(MainActivity.class, null);
        List<String> items = drawerItems(main.get());
        assertTrue(items.contains(context.getString(R.string.navigation_alarm)));
        assertFalse(items.contains(context.getString(R.string.navigation_messages)));
        main.close();
    }

    @Test
    public void theDailyTasksReportTheDeviceAndKeepAlive() {
        loggedIn("anna", "1111");
        // The resources already hold a report from the login. Both keys are set back to null
        // through the API, so the later check can only pass on a fresh report from the daily
        // receiver.
        waitUntil(() -> resources().has("app_android"), 30); // the report at login
        HashMap<String, Object> reset = new HashMap<>();
        reset.put("app_android", null);
        reset.put("keepalive_android", null);
        api().setResources(reset);

        context.sendBroadcast(new Intent(context, DailyTasksReceiver.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(StandByService.RESTART_WAIT_TIME_MS));

        // The keepalive must be a positive number, and the report must carry the app version read
        // from its nested app node.
        waitUntil(() -> resources().path("keepalive_android").asLong() > 0
                && "2.31.2".equals(resources().path("app_android").path("app").path("version").asText()), 30);
    }

    // ---- helpers

    /** The user's resources on the backend: POST /resources answers with all of them. */
    private JsonNode resources() {
        try {
            // Posting an empty map changes nothing, so the reply is just the current resources,
            // parsed as JSON; an IOException fails the test as an AssertionError.
            return M.readTree(api().setResources(new HashMap<>()).getBody().in());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Restarts the backend stand-in on data.json as changed by edit. */
    private void backendWith(Consumer<ObjectNode> edit) throws IOException {
        // The edit is applied to a parsed copy written to a temporary file, so the shared data
        // file stays as it is for other tests.
        ObjectNode data = (ObjectNode) M.readTree(new File(BackendServer.DATA));
        edit.accept(data);
        File file = File.createTempFile("data", ".json");
        file.deleteOnExit();
        M.writeValue(file, data);
        backend.stop();
        backend = BackendServer.launch(0, file.getPath());
        // The saved HTTP endpoint is rewritten because the relaunched server's endpoint can differ
        // from the one stopped above.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(StandByService.HTTP_ENDPOINT, endpoint()).commit();
    }

    /** The credentials a login before the restart left. */
    private void storeLogin(String pin) {
        // Writes the same keys a real login leaves: the user name, the md5 of the PIN as the
        // password, the PIN itself and the user id.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(StandByService.XMPP_USERNAME_KEY, "anna")
                .putString(StandByService.XMPP_PASSWORD_KEY, Cryptography.md5(pin))
                .putString(StandByService.XMPP_ORIGINAL_PASSWORD_KEY, pin).putString(StandByService.LOGGED_IN_USER_ID, "anna").commit();
    }

    /** The intent that started StandByService with the boot marker (a receiver may start it twice). */
    private Intent startedService() {
        Intent intent;
        // Other started-service intents are skipped until one carries the boot key.
        do {
            intent = shadowOf((Application) context).getNextStartedService();
        } while (!intent.hasExtra(BootReceiver.INTENT_BOOT_KEY));
        return intent;
    }

    private void assertLoginScreenSaysLoggedOut() {
        // A one-element array lets the lambda hand back the intent it found.
        Intent[] started = {null};
        waitUntil(() -> (started[0] = nextStarted(LoginActivity.class)) != null, 30); // the logout runs on a worker thread
        Intent intent = started[0];
        assertEquals(StandByService.LOGIN_STATE__LOGOUT, intent.getStringExtra(StandByService.LOGIN_STATE_FIELDNAME));
        ActivityController<LoginActivity> login = start(LoginActivity.class, intent);
        assertEquals("You have been logged out", ((TextView) login.get().findViewById(R.id.login_status)).getText().toString());
        login.close();
    }

    private AlertDialog updateRequired() {
        // Looks for a shown AlertDialog by its title and returns null when there is none, so waits
        // can poll it and assertNull can check its absence.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && context.getString(R.string.updaterequired_title)
                    .equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) return (AlertDialog) dialog;
        }
        return null;
    }

    private static List<String> drawerItems(MainActivity main) {
        ListView drawer = main.findViewById(R.id.drawer_menu);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < drawer.getCount(); i++) {
            Object item = drawer.getItemAtPosition(i);
            // Drawer entries are maps with a name key. Any other item counts as an empty name, so
            // list indexes stay equal to drawer positions, which the logout click relies on.
            names.add(item instanceof Map ? String.valueOf(((Map<?, ?>) item).get("name")) : "");
        }
        return names;
    }

    private static String text(Notification n) {
        // A missing notification reads as empty text, so polling checks can call endsWith before
        // the notification exists.
        return n == null ? "" : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private Notification notification(int titleId) {
        return notification(context.getString(titleId));
    }

    private Notification notification(String title) {
        // Returns the first posted notification whose title text equals the given one, or null.
        for (Notification n : shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) return n;
        }
        return null;
    }
}
