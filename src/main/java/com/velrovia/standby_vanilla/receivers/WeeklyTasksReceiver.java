/*
 * Runs weekly housekeeping: records a "Tasks"/"Weekly" analytics event, then posts an app event
 * and a request to reload users on the bus, registering the receiver only for the duration of the
 * posts. It reads nothing from the broadcast intent.
 */
package com.velrovia.standby_vanilla.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velrovia.standby_vanilla.events.RequestUsersReloadEvent;
import com.velrovia.standby_vanilla.events.StandByAppEvent;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.EasyTracker;

public class WeeklyTasksReceiver extends BroadcastReceiver {
	private static final String TAG = WeeklyTasksReceiver.class.getCanonicalName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Recurring weekly tasks; start doing whatever is needed.");

		EasyTracker.getTracker(context).sendEvent("Tasks", "Weekly", null, null);

        BusProvider.getBus().register(this);

		BusProvider.getBus().post(new StandByAppEvent("task_receiver_weekly", ""));
        BusProvider.getBus().post(new RequestUsersReloadEvent());

        BusProvider.getBus().unregister(this);
    }
}
