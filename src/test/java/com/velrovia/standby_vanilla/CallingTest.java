/*
 * Checks the three ways the app starts a phone call: click-to-call through CallingActivity, the
 * dialer when click-to-call is off, and the dashboard's group-conference tile when VoIP is off.
 * Each test logs in and is granted CALL_PHONE first. The helpers find a person's row by its shown
 * text before pressing that row's call button. call() drains an activity's started-activity queue
 * in search of an ACTION_CALL intent.
 */
package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.velrovia.standby_vanilla.app.CallingActivity;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.util.AppSettings;

import org.junit.Before;
import org.junit.Test;


import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Calling: a colleague from the presence list or a group's details, and the group's phone conference from the dashboard. */
public class CallingTest extends StandByTestCase {

    private MainActivity main;
    private SharedPreferences prefs;

    @Before
    public void logIn() {
        loggedIn("anna", "1111");
        // Granted up front so that starting ACTION_CALL is not refused for lack of the permission.
        shadowOf((Application) context).grantPermissions(Manifest.permission.CALL_PHONE);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The call button on the row of this person in the list. */
    private View callButton(ListView list, String name) {
        waitUntil(() -> shownText(list).contains(name), 10);
        // The loop has no end bound and relies on the wait above having seen the name; it stops at
        // the first visible child whose text contains it.
        for (int i = 0; ; i++) {
            if (shownText(list.getChildAt(i)).contains(name)) return list.getChildAt(i).findViewById(R.id.group_detail_btn_call_member);
        }
    }

    /** Taps the call button of carla (present) in the presence list; returns the activity it starts. */
    private Intent callCarlaFromThePresenceList() {
        main = start(MainActivity.class, null).get();
        drawer(main, main.getString(R.string.navigation_presence));
        callButton(((StickyListHeadersListView) main.findViewById(R.id.presence_list)).getWrappedList(), "Carla Bakker").performClick();
        // The next activity the dashboard started is the one launched by the call button.
        return nextStarted(main);
    }

    @Test
    public void clickToCallLetsTheBackendSetUpTheCall() {
        Intent calling = callCarlaFromThePresenceList();
        assertEquals(CallingActivity.class.getName(), calling.getComponent().getClassName());
        assertEquals("carla", calling.getStringExtra("uuid"));
        CallingActivity activity = start(CallingActivity.class, calling).get();
        waitUntil(activity::isFinishing, 10);
        assertNull(call(activity)); // the backend calls both phones
    }

    @Test
    public void clickToCallDialsItselfWhenTheBackendCannot() {
        Intent calling = callCarlaFromThePresenceList();
        // With the backend down, the activity falls back to placing the call itself, to the
        // person's own number.
        backend.stop();
        CallingActivity activity = start(CallingActivity.class, calling).get();
        waitUntil(activity::isFinishing, 30);
        assertEquals("tel:+31612345673", call(activity).getDataString());
    }

    @Test
    public void withoutClickToCallTheDialerOpens() {
        // With FEATURE_CLICK_TO_CALL off, a group member's call button opens ACTION_DIAL instead
        // of CallingActivity.
        prefs.edit().putBoolean(AppSettings.getAppSettingSharedPrefname(AppSettings.FEATURE_CLICK_TO_CALL), false).commit();
        main = start(MainActivity.class, null).get();
        drawer(main, main.getString(R.string.navigation_my_agenda));
        tapRow(main.findViewById(R.id.base_screen_list_view), "Roles agenda");
        // The group list loads after the tap, so the test waits for a row whose text contains the
        // group name followed by "(".
        waitUntil(() -> shownText(main.findViewById(android.R.id.list)).contains("Ploeg Noord ("), 10);
        tapRow(main.findViewById(android.R.id.list), "Ploeg Noord (");
        callButton(main.findViewById(android.R.id.list), "Bram Jansen").performClick();
        Intent dial = nextStarted(main);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+31612345672", dial.getDataString());
    }

    @Test
    public void theDashboardGroupCallPhonesTheConferenceWithoutVoip() throws Exception {
        prefs.edit().putBoolean(AppSettings.getAppSettingSharedPrefname(AppSettings.CAN_VOIP_CALL), false).commit();
        // The conference number arrives asynchronously under CHANNEL_PHONE_CONFERENCE; until then
        // the tile has nothing to dial.
        waitUntil(() -> !prefs.getString("CHANNEL_PHONE_CONFERENCE", "").isEmpty(), 10); // from /channels
        main = start(MainActivity.class, null).get();
        tapTile(main, "startGroupConferenceCall");
        assertEquals("tel:+31201234568", call(main).getDataString());
    }

    /** The phone call the activity placed, if any. */
    private static Intent call(Activity activity) {
        // Consumes started activities until the first ACTION_CALL; returns null once the queue
        // empties without one.
        for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_CALL.equals(started.getAction())) return started;
        }
        return null;
    }
}
