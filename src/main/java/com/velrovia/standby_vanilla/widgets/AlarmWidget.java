/*
 * Home screen widget provider for an alarm button. Each update reads the alarm setting but then
 * forces it off, so every widget instance shows the disabled text instead of the button. Incoming
 * broadcasts reload the countdown and the stored password; a send_alarm action toggles a static
 * flag shared by all instances, starting a send only when a password is stored and no alarm is
 * marked active.
 */
package com.velrovia.standby_vanilla.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.events.TriggerSilentAlarmEvent;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.EasyTracker;

public class AlarmWidget extends AppWidgetProvider
{

    Context context;

    public static final String SEND_ALARM = "send_alarm";

    private boolean _cancelAlarming = true;
    private int _defaultCountDownAlarm = 3;
    private int _countDownAlarm = 3;
    private boolean _defaultAlarmPossible = false;
    private boolean _alarmPossible = false;
    /**
     * Static, so unlike the instance fields it outlives a single broadcast; receiver instances are
     * created per broadcast.
     */
    private static boolean _activeAlarm = false;
    private String _defaultLoginCredentials = "";
    private String _loginCredentials = "";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        Log.w("Alarmwidget", "onupdate");

        // Stored for the tracker call in sendAlarm; only onUpdate assigns it.
        this.context = context;

        // Update all the widgets
        final int N = appWidgetIds.length;
        for (int i = 0; i < N; i++)
        {

            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

            _alarmPossible = sharedPrefs.getBoolean(AppSettings.getAppSettingSharedPrefname("page_dashboard_create_alarm"),_defaultAlarmPossible);

            // Alarming from the widget is disabled
            _alarmPossible = false;

            RemoteViews revs = new RemoteViews(context.getPackageName(), R.layout.alarm_widget);

            // Hides the button and shows the disabled text; no click intent is attached, so
            // tapping the widget sends no broadcast.
            revs.setViewVisibility(R.id.alarm_button, View.GONE);
            revs.setViewVisibility(R.id.alarm_disabled_text, View.VISIBLE);

            appWidgetManager.updateAppWidget(appWidgetIds[i], revs);
        }

    }

    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId)
    {
    }

    @Override
    public void onEnabled(Context context)
    {
    }

    @Override
    public void onDisabled(Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The setting is stored as text and parsed here; a non-numeric value throws
        // NumberFormatException, and with nothing stored the default 3 is used.
        _countDownAlarm = Integer.valueOf(sharedPreferences.getString(AppSettings.getAppSettingSharedPrefname("page_quick_alarm_cancel_time"), String.valueOf(_defaultCountDownAlarm)));
        _loginCredentials = sharedPreferences.getString(StandByService.XMPP_PASSWORD_KEY, _defaultLoginCredentials);

        if(intent.getAction() != null && intent.getAction().equals(SEND_ALARM))
        {
            // An empty stored password means not logged in, so the user gets a toast and the flag
            // is left unchanged.
            if(_loginCredentials.equals(""))
            {
                Toast.makeText(context,context.getString(R.string.widget_not_logged_in), Toast.LENGTH_LONG).show();
            }
            else if(!_activeAlarm)
            {
                _activeAlarm = true;
                sendWidgetAlarm(context);
            }
            else
            {
                // A second send_alarm while the flag is set clears it without sending, so taps
                // alternate between sending and resetting.
                _activeAlarm = false;
            }
        }
    }

    public void sendWidgetAlarm(Context context)
    {
    }

    /**
     * Records the event, then posts a silent-alarm trigger on the bus from a new background
     * thread; any throwable there is printed and dropped, so the caller never sees a failure.
     */
    private void sendAlarm(){
        EasyTracker.getTracker(context).sendEvent("Widget", "Alarm", "Send", null);
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                try
                {
                    BusProvider.getBus().post(new TriggerSilentAlarmEvent("AlarmWidget"));
                } catch(Throwable e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
