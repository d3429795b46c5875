/*
 * Shows a full-screen alarm that can appear over the lock screen, built from a JSON snapshot
 * passed in the launching intent. startupChecks parses that snapshot, fills the header and list,
 * and posts an insistent notification with sound, lights and vibration. It runs from onCreate and
 * again from onNewIntent, so a new alarm reuses the open screen. Any touch on the overview or list
 * cancels all of the app's notifications, which stops the repeating sound, and onDestroy cancels
 * them again. Accept and reject only swap in the close button, and only the close button finishes
 * the activity.
 */
package com.velrovia.standby_vanilla.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.adapters.SmartAlarmAdapter;
import com.velrovia.standby_vanilla.backend_entities.Snapshot;
import com.velrovia.standby_vanilla.jackson.JOM;
import com.velrovia.standby_vanilla.notifications.NotificationChannels;
import com.velrovia.standby_vanilla.util.DateFormatter;
import com.velrovia.standby_vanilla.util.EasyTracker;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;
import java.util.Date;

@Deprecated
public class SmartAlarmActivity extends BaseActivity
{
	private static final String TAG = SmartAlarmActivity.class.getName();

	public static final String EXTRA_INCOMING_ALARM = "incomingAlarm";
	public static final String EXTRA_ALARM_DATA = "extraAlarmData";

	private SmartAlarmActivity self;

	private Button acceptSmartAlarm;
	private Button rejectSmartAlarm;
	private Button closeSmartAlarm;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
    	// Be on top of other apps
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// requestWindowFeature and these flags must come before setContentView; the flags let the
		// alarm wake the screen and show above the keyguard.
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_FULLSCREEN);

        super.onCreate(savedInstanceState);
        
		EasyTracker.getTracker(getApplicationContext()).sendEvent("Alarm", "Display", "SmartAlarmActivity", null);

		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		self = this;
		this.setContentView(R.layout.smartalarm);

		acceptSmartAlarm = (Button) findViewById(R.id.btn_smartalarm_accept);
		rejectSmartAlarm = (Button) findViewById(R.id.btn_smartalarm_reject);
		closeSmartAlarm = (Button) findViewById(R.id.btn_smartalarm_close);

	    // Accept and reject both hide themselves and reveal the close button; any other id, in
	    // practice the close button, ends the activity.
	    View.OnClickListener clickListener = new View.OnClickListener()
	    {
	      @Override
	      public void onClick(View view)
	      {
	        if (view.getId() == R.id.btn_smartalarm_accept)
			{
				EasyTracker.getTracker(getApplicationContext()).sendEvent("Alarm", "Response", "Accept", null);
				showCloseButton();
	        }
	        else 
	        if (view.getId() == R.id.btn_smartalarm_reject)
	        {
				showCloseButton();
	        }
	        else
	        {
				EasyTracker.getTracker(getApplicationContext()).sendEvent("Alarm", "Response", "Reject", null);
					self.finish();
	        }
	      }
	    };

	    acceptSmartAlarm.setOnClickListener(clickListener);
	    rejectSmartAlarm.setOnClickListener(clickListener);
	    closeSmartAlarm.setOnClickListener(clickListener);

		this.startupChecks();
    }

	private void showCloseButton()
	{
		acceptSmartAlarm.setVisibility(View.GONE);
		rejectSmartAlarm.setVisibility(View.GONE);
		closeSmartAlarm.setVisibility(View.VISIBLE);
	}

	/**
	 * Replacing the stored intent matters because getIntent otherwise keeps returning the first
	 * intent, and startupChecks would redraw the old alarm.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		this.setIntent(intent);
		this.startupChecks();
	}

	private void startupChecks()
	{
		Intent incomingIntent = this.getIntent();
		// Without the extra, nothing is parsed and the views keep whatever they last showed.
		if (!incomingIntent.hasExtra(EXTRA_ALARM_DATA))
		{
			return;
		}

		String data = incomingIntent.getStringExtra(EXTRA_ALARM_DATA);
		Snapshot snapshot = new Snapshot();
		// If parsing fails, an alert is shown and the default-constructed snapshot is still used
		// to fill the views and build the notification.
		try
		{
			snapshot = JOM.getInstance().readValue(data, Snapshot.class);
		}
		catch (IOException e)
		{
			Crouton.showText(this, getResources().getString(R.string.read_incoming_alarm_failed), Style.ALERT);
		}

		Log.d(TAG, "Alarm reason: " + snapshot.getReason());

		TextView tvReason = (TextView) (findViewById(R.id.smartalarm_listview_header_tv_reason));
		tvReason.setText(snapshot.getReason());

		// The timestamp is taken as milliseconds since the epoch, as the Date constructor expects.
		String sTime = DateFormatter.formatDateTime(this, new Date(snapshot.getTimestamp()));
		TextView tvTime = (TextView) (findViewById(R.id.smartalarm_listview_header_tv_time));
		tvTime.setText(sTime);

		ListView listview = (ListView) findViewById(R.id.smartalarm_listview); 
		SmartAlarmAdapter adapter = new SmartAlarmAdapter(this, snapshot.getMap(), snapshot.getSelection());
		listview.setAdapter(adapter);
		listview.invalidate();
		alarmNotification(snapshot);

		final SmartAlarmActivity self = this;
		// The listener returns false, so it does not consume the touch and list scrolling and
		// clicks still work after notifications are cancelled.
		View.OnTouchListener onTouchListener = new View.OnTouchListener()
		{
			Boolean first = false;
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				System.err.println("Notifications - cancelAllNotifications is called");
				self.cancelAllNotifications();
				first = true;
				return false;
			}
		};

		RelativeLayout rlOverview = (RelativeLayout) this.findViewById(R.id.smartalarm_overview);
		rlOverview.setOnTouchListener(onTouchListener);
		listview.setOnTouchListener(onTouchListener);
	}

	/**
	 * This leaves the close button's finish call as the only way out that this class provides.
	 */
	@Override
	public void onBackPressed()
	{
		// Back presses are ignored
		return;
	}

	@Override
	public void onDestroy() {
		cancelAllNotifications();
		super.onDestroy();
	}

	private void alarmNotification(Snapshot incomingAlarmData)
	{
		String sReason = incomingAlarmData.getReason();

		NotificationManager notificationManager =
				(NotificationManager) getSystemService(
						Context.NOTIFICATION_SERVICE);

		// From API 26 on, a notification only shows if its channel exists; creating a channel that
		// already exists is harmless.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(NotificationChannels.createNotificationChannelAlarm());
		}

		// prepare intent which is triggered if the
		// notification is selected
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "alarm");

		builder = builder.setContentTitle(sReason);
		builder = builder.setContentText(sReason);
		builder = builder.setSmallIcon(R.drawable.ic_notifications_grey600_36dp);

		builder.setContentIntent(contentIntent);

		Notification notification = builder.build();

		// FLAG_INSISTENT repeats the sound until the notification is cancelled or opened, which
		// the touch listener and onDestroy rely on to silence it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		notification.flags = notification.flags | Notification.FLAG_INSISTENT;
		notification.ledOnMS = 800; //Set led blink
		notification.ledOffMS = 600; //Set led blink
		notification.ledARGB = Color.GREEN;	
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;


		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		String song = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
		Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		notification.sound = sound;

		// The first entry is the delay before vibrating, then on and off durations alternate in
		// milliseconds.
		long[] vibrate = { 0, 1200, 600, 1200, 600, 2000, 500 };
		notification.vibrate = vibrate;

		if (notificationManager != null) {
			// Posting again with the same id replaces the earlier alarm notification instead of
			// stacking a new one.
			notificationManager.notify(13, notification);
		}
	}

	/**
	 * cancelAll removes every notification this app has posted, not only the alarm one.
	 */
	public void cancelAllNotifications() {
		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}
}
