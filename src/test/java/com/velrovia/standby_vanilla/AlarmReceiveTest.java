/*
 * Creates alarms through alarmFrom in the backend and checks how the logged-in user's app receives
 * and answers them. State is checked on both sides: the screens through their text views and
 * visibilities, and the backend through the incident's responders list, read by responder. Posting
 * an AlertRefreshRunnable.Request on the bus triggers a poll, while alarms that already wait at
 * login only show up as a count in a notification. The details tests answer the alarm or join its
 * group call, then wait for the backend or for the voice connection's log entry.
 */
package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.velrovia.standby_vanilla.app.AlarmDetailsActivity;
import com.velrovia.standby_vanilla.app.IncomingAlarmActivity;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.app.VoipActivity;
import com.velrovia.standby_vanilla.fragments.drawermenu.AlarmFragment;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.runnables.AlertRefreshRunnable;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/**
 * Alarms from others: a polled alert opens the alarm screen (the login only counts waiting alarms), the
 * alarm list opens an alarm's details, and the details answer the alarm and join its group call.
 */
public class AlarmReceiveTest extends StandByTestCase {

    private static final String TEXT = "Brand, kom naar de kazerne"; // template p1's text

    @SuppressWarnings("unchecked")
    private Map<String, Object> responder(String incidentId, String user) {
        Map<String, Object> incident = RestApi.getInstance().getStandByApi().getAlarmById(incidentId);
        for (Map<String, Object> r : (List<Map<String, Object>>) incident.get("responders")) {
            if (user.equals(r.get("id"))) return r;
        }
        return null;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private ActivityController<AlarmDetailsActivity> details(String incidentId) {
        return start(AlarmDetailsActivity.class,
                new Intent(context, AlarmDetailsActivity.class).putExtra("incident_id", incidentId));
    }

    @Test
    public void aPolledAlarmOpensTheAlarmScreenWhereAcceptReachesTheBackend() throws Exception {
        StandByService service = loggedIn("anna", "1111");
        waitUntil(() -> service.getMobileAgent().getQuestionsFromState() != null, 30); // the login's own fetch is done
        // The alarm is created only after the login fetch, so only the poll posted next can bring
        // it to the app.
        String incident = alarmFrom("bram", "2222", "[]");

        BusProvider.getBus().post(new AlertRefreshRunnable.Request());
        // A one-element array lets the lambda store the found intent, because locals captured by a
        // lambda must be effectively final.
        Intent[] shown = {null};
        waitUntil(() -> (shown[0] = nextStarted(IncomingAlarmActivity.class)) != null, 30);
        ActivityController<IncomingAlarmActivity> alarm = start(IncomingAlarmActivity.class, shown[0]);
        assertEquals(TEXT, text(alarm.get(), R.id.alarm_info_message));
        // Showing the alarm marks it read; the read timestamp turns positive once the backend has
        // stored this.
        waitUntil(() -> ((Number) responder(incident, "anna").get("stateReadTimestamp")).longValue() > 0, 30);

        alarm.get().findViewById(R.id.message_alert_item_btn_yes).performClick();
        waitUntil(alarm.get()::isFinishing, 30);
        // Accepting stores confirmed as true on this user's responder entry.
        assertEquals(true, responder(incident, "anna").get("confirmed"));
        Intent next = nextStarted(MainActivity.class);
        // After accepting, the app opens MainActivity with page extras that point to the details
        // of this incident.
        assertEquals(MainActivity.EXTRA_GO_TO_ALARM_DETAILS, next.getStringExtra(MainActivity.EXTRA_GO_TO_PAGE));
        assertEquals(incident, next.getStringExtra("incident_id"));
        alarm.destroy();
    }

    @Test
    public void theLoginCountsWaitingAlarmsWithoutSoundingThem() throws Exception {
        alarmFrom("bram", "2222", "[]");
        loggedIn("anna", "1111");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits for the notification posted under id 100.
        waitUntil(() -> shadowOf(manager).getNotification(100) != null, 30);
        // Quantity 2 selects and formats the plural for two waiting alarms.
        assertEquals(context.getResources().getQuantityString(R.plurals.alerts_notification_number_of_new, 2, 2),
                shadowOf(manager).getNotification(100).extras.getString(Notification.EXTRA_TITLE)); // bram's and q1
        // No alarm screen is started for the alarms that were waiting at login.
        assertNull(nextStarted(IncomingAlarmActivity.class));
    }

    @Test
    public void theAlarmListOpensTheDetailsOfATappedAlarm() {
        loggedIn("anna", "1111");
        ActivityController<MainActivity> main = start(MainActivity.class, null);
        // Switches to the alarm page by the drawer position of AlarmFragment.
        main.get().selectItem(main.get().getPositionByFragment(AlarmFragment.class.getSimpleName()));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = ((AlarmFragment) main.get().getSupportFragmentManager().findFragmentById(R.id.content_frame)).getListView();
        // Waits until the adapter holds exactly one alarm.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 30);

        // Builds the first row through the adapter instead of taking a laid-out child.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(TEXT, ((TextView) row.findViewById(R.id.alarm_list_item_title)).getText().toString());
        row.performClick();
        Intent next = nextStarted(AlarmDetailsActivity.class);
        assertEquals("inc1", next.getStringExtra("incident_id"));
        main.close();
    }

    @Test
    public void rejectingOnTheAlarmDetailsReachesTheBackend() throws Exception {
        loggedIn("anna", "1111");
        String incident = alarmFrom("bram", "2222", "[]");
        ActivityController<AlarmDetailsActivity> details = details(incident);
        View answer = details.get().findViewById(R.id.receivers_accept_reject_alarm);
        // The accept and reject block becomes visible once the details have loaded.
        waitUntil(() -> answer.getVisibility() == View.VISIBLE, 30);
        assertEquals(TEXT, text(details.get(), R.id.textMessage));

        details.get().findViewById(R.id.receivers_alert_item_btn_reject).performClick();
        // Rejecting stores confirmed as false; Boolean.FALSE.equals tells this apart from null,
        // which an unanswered entry would give.
        waitUntil(() -> Boolean.FALSE.equals(responder(incident, "anna").get("confirmed")), 30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the details reload
        waitUntil(() -> "1".equals(text(details.get(), R.id.text_confirmed_rejected)), 30);
        // Once answered, the accept and reject block is hidden.
        assertEquals(View.GONE, answer.getVisibility());
        assertEquals("2", text(details.get(), R.id.text_confirmed_unknown)); // bram and carla
        details.close();
    }

    @Test
    public void theGroupCallOfTheAlarmDetailsConnectsOnceTheMicrophoneIsAllowed() throws Exception {
        loggedIn("anna", "1111");
        // The metadata entry names a conference room, and the call's roomId later comes from it.
        String incident = alarmFrom("bram", "2222", "[{\"type\":\"metadata\",\"value\":\"conference_call_voip: noord\"}]");
        ActivityController<AlarmDetailsActivity> details = details(incident);
        View join = details.get().findViewById(R.id.alarm_open_groupcall_btn);
        waitUntil(() -> join.getVisibility() == View.VISIBLE, 30);

        join.performClick();
        // The first click only asks for the microphone permission and starts no call.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(details.get()).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf((Application) context).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With the permission granted, the same click now starts VoipActivity.
        join.performClick();
        Intent call = nextStarted(VoipActivity.class);
        assertEquals("noord", call.getStringExtra("roomId"));

        ActivityController<VoipActivity> voip = start(VoipActivity.class, call);
        // The connection is detected through a line in the presence log kept in the default shared
        // preferences.
        waitUntil(() -> PreferenceManager.getDefaultSharedPreferences(context)
                .getString(StandByService.PRESENCE_EVENTS_LOG, "").contains("Voip [WebSocket]: Connected"), 10);
        assertEquals(context.getString(R.string.voip_label_disconnect), text(voip.get(), R.id.voip_status_text));
        // Takes the call screen through its teardown before the details close.
        voip.pause().stop().destroy();
        details.close();
    }
}
