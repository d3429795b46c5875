package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.velrovia.standby_vanilla.receivers.AlarmNotificationReceiver;
import com.velrovia.standby_vanilla.service.StandByService;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

/** The quick alarm of the service notification sends the default alarm and posts "alarm sent" on the alarm channel. */
public class AlarmSentNotificationTest extends StandByTestCase {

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
