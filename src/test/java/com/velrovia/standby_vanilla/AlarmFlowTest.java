/*
 * Exercises the alarm flow activity reached from the dashboard. openFlow turns on the settings for
 * locations, alarm text, audio and the redesigned flow, starts MainActivity and calls the web
 * view's JavaScript bridge method that launches the flow. The tap helper lays out a recycler view
 * at a fixed size so its rows exist, then clicks the parent of the first view showing the wanted
 * text. The first test lets the flow's countdown run and reads the sent alarm back from the
 * backend; the second checks that going back during playback of a recording leaves the activity
 * open.
 */
package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrovia.standby_vanilla.app.AlarmFlowActivity;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.backend_entities.incident.Incident_row;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.rest.StandByRestService;
import com.velrovia.standby_vanilla.util.AppSettings;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;

/** The redesigned alarm flow from its dashboard tile: template, location, zone, sublocation and text, sent when its countdown ends. */
public class AlarmFlowTest extends StandByTestCase {

    @Test
    public void sendsTheChosenTemplateWithItsLocation() throws Exception {
        Activity flow = openFlow();

        tap(flow, R.id.alarm_flow_templates_recycler_view, "Alle ploegen");
        flow.findViewById(R.id.alarm_flow_details_change_location_button).performClick();
        tap(flow, R.id.alarm_flow_locations_recycler_view, "Kazerne Noord");
        tap(flow, R.id.alarm_flow_zones_recycler_view, "Eerste verdieping");
        tap(flow, R.id.alarm_flow_sublocation_recycler_view, "Kantine");
        ((EditText) flow.findViewById(R.id.alarm_flow_additional_text_edit_text)).setText("Rook in de kantine");

        Dialog before = ShadowDialog.getLatestDialog();
        // Advancing the main looper twelve seconds lets the send countdown run out; a new latest
        // dialog then shows that the flow reacted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        waitUntil(() -> ShadowDialog.getLatestDialog() != before, 30);
        StandByRestService api = RestApi.getInstance().getStandByApi();
        // Fetches only the most recent alarm, which is the one this flow sent.
        Incident_row sent = api.getRecentAlarms(1).get(0);
        assertEquals("Alle ploegen", sent.getTitle());
        // The location text joins the location and the sublocation with a comma; the zone is not
        // part of it.
        assertEquals("Kazerne Noord, Kantine", sent.getLocation());
        assertTrue(String.valueOf(api.getAlarmById(sent.getID()).get("feed")).contains("Rook in de kantine"));
    }

    @Test
    public void goingBackWhileARecordingPlaysKeepsTheFlow() throws Exception {
        AlarmFlowActivity flow = openFlow();
        tap(flow, R.id.alarm_flow_templates_recycler_view, "Alle ploegen");
        // Registers a 3000 ms media entry for the flow's recording file so the shadow media player
        // can play it; that length is why idling four seconds gets past the end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(flow.getFileName()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Marks a recording as present without recording one.
        flow.setHasRecording(true);
        flow.findViewById(R.id.alarm_flow_audio_recording_mic_icon)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        flow.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4)); // past the playback's end
        assertFalse(flow.isFinishing());
    }

    /** Logs anna in and opens the redesigned alarm flow from the dashboard's tile. */
    private AlarmFlowActivity openFlow() throws Exception {
        loggedIn("anna", "1111");
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(AppSettings.getAppSettingSharedPrefname(AppSettings.APP_ALARM_BUTTON_ADD_LOCATIONS), true)
                .putBoolean(AppSettings.getAppSettingSharedPrefname(AppSettings.EDIT_ALARM_TEXT), true)
                .putBoolean(AppSettings.getAppSettingSharedPrefname(AppSettings.EDIT_ALARM_ADD_AUDIO), true)
                .putBoolean(AppSettings.getAppSettingSharedPrefname(AppSettings.REDESIGNED_ALARM_FLOW), true).commit();
        ActivityController<MainActivity> main = start(MainActivity.class, null);
        // The object the web view exposes to JavaScript as "Android" is what the dashboard tile
        // calls; the test calls its method by reflection.
        Object tile = shadowOf((WebView) main.get().findViewById(R.id.wv)).getJavascriptInterface("Android");
        Method open = tile.getClass().getMethod("triggerPresetAlarm");
        // setAccessible lets the reflective call go through even if the declaring class is not
        // public.
        open.setAccessible(true);
        open.invoke(tile);
        // The intent the main activity started is taken from the shadow and launched by hand.
        return start(AlarmFlowActivity.class, shadowOf(main.get()).getNextStartedActivity()).get();
    }

    /** Waits until the list on screen shows a row with this text, then taps that row and lets the screen change. */
    private void tap(Activity activity, int listId, String text) {
        ArrayList<View> found = new ArrayList<>();
        waitUntil(() -> {
            RecyclerView list = activity.findViewById(listId);
            if (list == null) return false;
            // Measuring and laying out at 1080x1920 makes the recycler view bind rows; without it
            // findViewsWithText finds nothing.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            // found collects matches across polls, and only the first match is used.
            list.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        }, 30);
        ((View) found.get(0).getParent()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
