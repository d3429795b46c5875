/*
 * Turns a quick-alarm broadcast into an analytics event and a silent-alarm event on the app's
 * event bus. onReceive checks the action and stores the context in a field that sendAlarm reads,
 * so sendAlarm must run after that assignment.
 */
package com.velrovia.standby_vanilla.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velrovia.standby_vanilla.events.TriggerSilentAlarmEvent;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.EasyTracker;

public class AlarmNotificationReceiver extends  BroadcastReceiver {

    /**
     * Only broadcasts with this exact action reach sendAlarm. The field is static but not final,
     * so reassigning it changes what onReceive accepts.
     */
    public static String SEND_QUICK_ALARM = "send_quick_alarm";

    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        this.context = context;
        if (SEND_QUICK_ALARM.equals(action)) {
            sendAlarm();
        }
    }

    private void sendAlarm(){
        EasyTracker tracker = EasyTracker.getTracker(context);
        tracker.sendEvent("Notification", "QuickAlarm", "Send", null);

        // The bus post runs on a new thread. Any Throwable is caught and printed inside run, so it
        // never reaches that thread's uncaught-exception handler.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BusProvider.getBus().post(new TriggerSilentAlarmEvent("AlarmNotificationReceiver"));
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
        thread.start();
    }

}
