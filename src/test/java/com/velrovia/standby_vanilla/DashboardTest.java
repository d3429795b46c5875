/*
 * Drives the dashboard of MainActivity. Its page buttons are invoked through the JavaScript bridge
 * and must start the right screen or swap in the messages fragment. The active-incidents banner
 * shows a single open alarm by name and several by count, and configured emergency numbers turn
 * into call buttons. Alarms are sent straight through RestApi with sendAlarm before the activity
 * starts, so the banner reflects backend data loaded at start-up. Each test closes its own
 * controller.
 */
package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.velrovia.standby_vanilla.app.AlarmComposeActivity;
import com.velrovia.standby_vanilla.app.AlarmDetailsActivity;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.app.MessageComposeActivity;
import com.velrovia.standby_vanilla.app.PresenceLocationActivity;
import com.velrovia.standby_vanilla.fragments.drawermenu.AlarmFragment;
import com.velrovia.standby_vanilla.fragments.drawermenu.MessagesFragment;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.Cryptography;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashMap;

/** The dashboard: its page's buttons through the JavaScript bridge, the active-incidents banner and the emergency-number buttons. */
public class DashboardTest extends StandByTestCase {

    @Test
    public void thePagesButtonsOpenTheirScreens() throws Exception {
        loggedIn("anna", "1111");
        ActivityController<MainActivity> controller = start(MainActivity.class, null);
        MainActivity main = controller.get();
        // Each bridge call that opens a screen is checked by the next activity it starts.
        tapTile(main, "gotoAlarmCompose");
        assertNotNull(nextStarted(AlarmComposeActivity.class));
        tapTile(main, "gotoMessageCompose");
        assertNotNull(nextStarted(MessageComposeActivity.class));
        tapTile(main, "openPresenceSettings");
        assertNotNull(nextStarted(PresenceLocationActivity.class));
        tapTile(main, "gotoInbox");
        // gotoInbox stays inside MainActivity, so the check is the fragment in the content frame
        // rather than a started activity.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MessagesFragment);
        controller.close();
    }

    @Test
    public void theBannerCountsTheUsersOpenAlarms() throws Exception {
        loggedIn("anna", "1111");
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(AppSettings.getAppSettingSharedPrefname(AppSettings.APP_DASHBOARD__ACTIVE_INCIDENTS), true).commit();
        // Sent before the activity starts so that the banner finds it when loading.
        String id = sendAlarm("Brand in de garage", "bram");

        ActivityController<MainActivity> controller = start(MainActivity.class, null);
        MainActivity main = controller.get();
        View banner = main.findViewById(R.id.active_incident_overview_top_label_layout);
        // The banner stays hidden until the incidents have loaded.
        waitUntil(() -> banner.getVisibility() == View.VISIBLE, 30);
        assertEquals("Brand in de garage", text(banner, R.id.dashboard_active_incident_incident_item_name));
        banner.performClick();
        assertEquals(id, nextStarted(AlarmDetailsActivity.class).getStringExtra("incident_id"));

        // Restarting after a second alarm makes the banner reload. With two open alarms it shows
        // the count "2", and a tap opens the alarm list fragment instead of the details screen.
        controller.close();
        sendAlarm("Rook in de kantine", "bram");
        controller = start(MainActivity.class, null);
        MainActivity again = controller.get();
        View banner2 = again.findViewById(R.id.active_incident_overview_top_label_layout);
        waitUntil(() -> banner2.getVisibility() == View.VISIBLE, 30);
        assertEquals("2", text(banner2, R.id.dashboard_active_incident_count));
        banner2.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(again.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AlarmFragment);
        controller.close();
    }

    @Test
    public void theBannerCountsAnAlarmTheUserReceives() {
        loggedIn("anna", "1111");
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(AppSettings.getAppSettingSharedPrefname(AppSettings.APP_DASHBOARD__ACTIVE_INCIDENTS), true).commit();
        // A second user sends the alarm to group g1, which includes the first user, and the
        // session then switches back, so the banner must also count alarms the user received.
        RestApi.getInstance().login("bram", Cryptography.md5("2222"), endpoint());
        sendAlarm("Brand bij de sporthal", "g1"); // Ploeg Noord: anna, bram, carla
        RestApi.getInstance().login("anna", Cryptography.md5("1111"), endpoint());

        ActivityController<MainActivity> controller = start(MainActivity.class, null);
        View banner = controller.get().findViewById(R.id.active_incident_overview_top_label_layout);
        waitUntil(() -> banner.getVisibility() == View.VISIBLE, 30);
        assertEquals("Brand bij de sporthal", text(banner, R.id.dashboard_active_incident_incident_item_name));
        controller.close();
    }

    @Test
    public void emergencyNumbersGetCallButtons() {
        loggedIn("anna", "1111");
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(AppSettings.getAppSettingSharedPrefname(AppSettings.BHV_TELEFOON_ONLY), true)
                .putString(AppSettings.getAppSettingSharedPrefname(AppSettings.EMERGENCY_NUMBERS), "[{\"location\": \"Kazerne Noord\", "
                        + "\"phone\": \"+31201234500\"}, {\"location\": \"Kazerne Zuid\", \"phone\": \"+31201234501\"}, {\"location\": \"Garage\"}]")
                .commit();
        ActivityController<MainActivity> controller = start(MainActivity.class, null);
        MainActivity main = controller.get();

        ViewGroup buttons = main.findViewById(R.id.bhv_telefoon_number_list);
        // Three entries are stored but only two have a phone, so only two buttons appear; child 1
        // is the second entry that has a number.
        assertEquals(2, buttons.getChildCount());
        Button zuid = buttons.getChildAt(1).findViewById(R.id.alarm_button);
        assertEquals("Alarm: Kazerne Zuid", zuid.getText().toString());
        zuid.performClick();
        Intent call;
        // Skips other started activities until the ACTION_CALL intent; a queue without one would
        // end with call null and a NullPointerException.
        do {
            call = shadowOf(main).getNextStartedActivity();
        } while (!Intent.ACTION_CALL.equals(call.getAction()));
        assertEquals("tel:+31201234501", call.getDataString());
        controller.close();
    }

    /** Sends an alarm as the logged-in user; returns its id. */
    private static String sendAlarm(String text, String receiver) {
        // The request body holds one receiver, priority 1 and the text; the first id in the
        // response is taken as the alarm's id.
        HashMap<String, Object> alarm = new HashMap<>();
        alarm.put("receivers", Arrays.asList(receiver));
        alarm.put("priority", 1);
        alarm.put("text", text);
        return RestApi.getInstance().getStandByApi().sendAlarm(alarm).get(0);
    }

    private static String text(View parent, int id) {
        // Casts without a check, so id must name a TextView inside parent.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
