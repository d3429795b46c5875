/*
 * Runs hourly housekeeping, first making sure StandByService is running in the foreground. If it
 * is not, the receiver starts it and defers the work by the service's restart wait time on the
 * main thread; otherwise the work runs at once. The work asks for a presence repeat, sends a
 * keep-alive at set hours, and in the evening may reload settings and geofences and then restart
 * the geofence service. The preference under HOURLY_TASK_TRACKER__GEOFENCE_RESTART throttles those
 * restarts.
 */
package com.velrovia.standby_vanilla.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velrovia.standby_vanilla.events.RequestInstantPresenceRepeatEvent;
import com.velrovia.standby_vanilla.events.RequestOwnLocationGeofencesReloadEvent;
import com.velrovia.standby_vanilla.events.RequestSettingsReloadEvent;
import com.velrovia.standby_vanilla.events.RestartGeofenceServiceEvent;
import com.velrovia.standby_vanilla.events.StandByAppEvent;
import com.velrovia.standby_vanilla.events.TriggerKeepAliveSignalToRemoteServerEvent;
import com.velrovia.standby_vanilla.events.logevents.AlarmingAppLogEvent;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.ServiceStatusCheck;
import com.velrovia.standby_vanilla.util.StartServiceUtil;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Calendar;

public class HourlyTasksReceiver extends BroadcastReceiver {
	private static final String TAG = HourlyTasksReceiver.class.getCanonicalName();
	
	/**
	 * Preference key holding the wall-clock milliseconds of the last geofence restart; only the
	 * delayed runnable in handleReceivedEvent writes it.
	 */
	public static final String HOURLY_TASK_TRACKER__GEOFENCE_RESTART = "hourly_task__last_geofence_restart_time";
	
    @Override
    public void onReceive(Context context, Intent intent) {
		if (!ServiceStatusCheck.isServiceRunningInForeground(context, StandByService.class)) {

			// Start the StandByService, since it is not running
			Intent standbyService = new Intent(context, StandByService.class);
			standbyService.putExtra("standbyservice_start_reason", "StandByService was not running. Starting from " + this.getClass().getSimpleName());
			
			try {
				// Start the service from here
				StartServiceUtil.startStandByService(context, standbyService, TAG);
				
			} catch (IllegalStateException e) {
				Log.e(TAG, "onReceive: IllegalStateException: " + e.getMessage());
				
				// Second attempt after an IllegalStateException; it is not wrapped, so if it
				// throws again the exception leaves onReceive and no deferred work is scheduled.
				StartServiceUtil.startStandByService(context, standbyService, TAG);
			}


			// Wait a bit for the StandByService to start; then handle the event
			try {
				// The main looper makes the deferred run happen on the main thread whatever thread
				// called onReceive; RESTART_WAIT_TIME_MS is narrowed to int for the delay.
				new Handler(Looper.getMainLooper()).postDelayed(
				new Runnable() {
					public void run() {
						Log.w(TAG, "Delayed StandByService from " + HourlyTasksReceiver.this.getClass().getSimpleName());

						BusProvider.getBus().post(new AlarmingAppLogEvent()
								.setText(HourlyTasksReceiver.this.getClass().getSimpleName() + ": Finished restarting the StandByService"));

						handleReceivedEvent(context);
					}
				}, StandByService.RESTART_WAIT_TIME_MS.intValue());
			} catch (Exception e) {
				e.printStackTrace();
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		} else {
			handleReceivedEvent(context);
		}
    }
    
    private void handleReceivedEvent(final Context context) {
        Log.d(TAG, "Recurring hourly tasks; start doing whatever is needed.");

		BusProvider.getBus().register(this);

        BusProvider.getBus().post(new RequestInstantPresenceRepeatEvent());

		Calendar cal = Calendar.getInstance();

		final int currentDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		final int currentHourOfDay = cal.get(Calendar.HOUR_OF_DAY);

		// Keep-alive goes out only when the call lands in hour 8, 9, 12, 13, 16, 17, 19 or 20; a
		// call at 14:30 skips it.
		if (currentHourOfDay == 8
		|| currentHourOfDay == 9
		|| currentHourOfDay == 12
		|| currentHourOfDay == 13
		|| currentHourOfDay == 16
		|| currentHourOfDay == 17
		|| currentHourOfDay == 19
		|| currentHourOfDay == 20) {
			try {
				BusProvider.getBus().post(new TriggerKeepAliveSignalToRemoteServerEvent());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (currentHourOfDay == 20 || currentHourOfDay == 21 || currentHourOfDay == 22 || currentHourOfDay == 23) {

			// Only allow restart between 20:00 and 00:00 after 19800000 ms (5:30 hours)
			final long now = System.currentTimeMillis();

			// Check last restart of the geofence service
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			long lastRestart = preferences.getLong(HourlyTasksReceiver.HOURLY_TASK_TRACKER__GEOFENCE_RESTART, 0);
			// A stored 0 is the preference default and means no restart is recorded. The
			// 20:00–23:59 window spans under four hours and the minimum gap is 5.5 hours, so at
			// most one restart passes per evening: one recorded at 20:05 blocks calls at 21:05,
			// 22:05 and 23:05.
			if (lastRestart == 0 || lastRestart < (now - 19800000L)) {

				// Load settings
				BusProvider.getBus().post(new RequestSettingsReloadEvent());
				BusProvider.getBus().post(new RequestOwnLocationGeofencesReloadEvent());

				// Restart the geofence service in a bit
				try {
					// The 8 s delay places the restart after the two reload requests posted above.
					// Inside run, this is the Runnable, so that object registers on the bus.
					new Handler().postDelayed(new Runnable() {
						public void run() {

							Log.w(TAG, "Delayed geofence restart handler");

							BusProvider.getBus().register(this);

							BusProvider.getBus().post(new StandByAppEvent("geofence_service_restart_triggered_by_taskreceiver", ""));
							BusProvider.getBus().post(new RestartGeofenceServiceEvent("hourlytaskreceiver"));

							// The timestamp is stored only after the restart events are posted, so
							// if the delayed run never happens a later evening call tries again.
							preferences.edit().putLong(HOURLY_TASK_TRACKER__GEOFENCE_RESTART, System.currentTimeMillis()).commit();

							BusProvider.getBus().unregister(this);
						}
					}, 8000L);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

        BusProvider.getBus().unregister(this);
    }
}
