package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.preference.PreferenceManager;

import com.velrovia.standby_vanilla.app.AlarmComposeActivity;
import com.velrovia.standby_vanilla.backend_entities.incident.Incident_row;
import com.velrovia.standby_vanilla.receivers.AlarmNotificationReceiver;
import com.velrovia.standby_vanilla.receivers.RemoteControlReceiver;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.MediaButtonMonitorService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;

/**
 * Alarms reach the backend stand-in: composed on AlarmComposeActivity, and by a headset button press;
 * the quick alarm of the service notification posts "alarm sent" on the alarm channel.
 */
public class AlarmSendTest extends StandByTestCase {

    private List<Incident_row> recentAlarms() {
        return RestApi.getInstance().getStandByApi().getRecentAlarms(100);
    }

    @Test
    public void aComposedAlarmReachesTheBackend() {
        loggedIn("anna", "1111");
        AlarmComposeActivity activity = Robolectric.buildActivity(AlarmComposeActivity.class).setup().get();

        activity.findViewById(R.id.alarm_compose_receiver).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView receivers = (ListView) shadowOf(dialog).getView();
        waitUntil(() -> receivers.getCount() > 0, 30);
        receivers.performItemClick(null, 0, 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ((EditText) activity.findViewById(R.id.alarm_compose_message)).setText("Rook in de garage");
        shadowOf(activity).clickMenuItem(R.id.action_message_send);

        waitUntil(() -> recentAlarms().stream().anyMatch(i -> "Rook in de garage".equals(i.getText())), 30);
    }

    @Test
    public void aHeadsetButtonPressSendsTheAlarm() {
        loggedIn("anna", "1111");
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.setting_alarm_with_button_key), true).commit();
        startService(MediaButtonMonitorService.class, new Intent());
        int before = recentAlarms().size();

        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(context, RemoteControlReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));

        waitUntil(() -> recentAlarms().size() > before, 30);
    }

    @Test
    public void quickAlarmPostsAlarmSentOnTheAlarmChannel() {
        loggedIn("anna", "1111");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager nm = shadowOf(manager);
        context.sendBroadcast(new Intent(context, AlarmNotificationReceiver.class).setAction(AlarmNotificationReceiver.SEND_QUICK_ALARM));
        waitUntil(() -> alarmSent(nm) != null, 30);
        assertEquals("alarm", alarmSent(nm).getChannelId());
        assertNotNull(manager.getNotificationChannel("alarm"));
    }

    private Notification alarmSent(ShadowNotificationManager nm) {
        for (Notification n : nm.getAllNotifications()) {
            if (context.getString(R.string.alarm_send_success).equals(n.extras.getString(Notification.EXTRA_TEXT))) return n;
        }
        return null;
    }
}
