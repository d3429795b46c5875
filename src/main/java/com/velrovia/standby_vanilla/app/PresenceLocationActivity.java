/*
 * Shows a dialog-styled activity in which the user picks where they are present, then sends that
 * choice to the backend through the StandBy service. onCreate reads the intent extras and asks for
 * the service. When the service is ready, the activity either lists the location names passed in
 * (refine mode, an auto-detected network being named) or loads all locations on a worker thread.
 * The chosen location, auto mode or "not present" is sent by a request runnable on a worker
 * thread. Response objects delivered through the Otto @Subscribe handlers build the selector or
 * report the outcome, and the outcome handler closes the activity.
 */
package com.velrovia.standby_vanilla.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.backend_entities.LocationIdentifier;
import com.velrovia.standby_vanilla.callbacks.onStandByServiceReady;
import com.velrovia.standby_vanilla.events.NetworkSessionLocationSetEvent;
import com.velrovia.standby_vanilla.events.RequestSSIDPresenceCheckEvent;
import com.velrovia.standby_vanilla.events.RestartGeofenceServiceEvent;
import com.velrovia.standby_vanilla.events.StandByAppEvent;
import com.velrovia.standby_vanilla.jackson.JOM;
import com.velrovia.standby_vanilla.notifications.NotificationChannels;
import com.velrovia.standby_vanilla.runnables.PresenceAutoLocationSetRunnable;
import com.velrovia.standby_vanilla.runnables.PresenceLocationsRefreshRunnable;
import com.velrovia.standby_vanilla.runnables.PresenceManualLocationSetRunnable;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.EasyTracker;
import com.velrovia.standby_vanilla.util.Settings;
import com.velrovia.standby_vanilla.util.StringsPair;
import com.fasterxml.jackson.core.type.TypeReference;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

/**
 * Each network call runs off the main thread, and every dialog or toast change is posted back with
 * runOnUiThread.
 */
public class PresenceLocationActivity extends BaseActivity {

	/**
	 * Lets anonymous listeners and runnables reach the activity, since `this` inside them is the
	 * inner class.
	 */
	private final PresenceLocationActivity self = this;
	private static final String TAG = PresenceLocationActivity.class.getName();

	/**
	 * Assigned only in onStandByServiceReady, and both worker threads read it, so no load or
	 * update may start before the service is ready.
	 */
	private StandByService standByService = null;

	/**
	 * Read once in onCreate from the feature_presence setting, and used only to decide whether the
	 * selector offers the Auto button.
	 */
	private Boolean _autoPresenceEnabled;

	/**
	 * BSSID from the intent extras, used only in refine mode, where it is sent along with the
	 * chosen name in NetworkSessionLocationSetEvent.
	 */
	private String _bssid = null;

	/**
	 * Refine mode is set when the intent carries both locationIdentifiers and bssid. It hides the
	 * Auto and Not present buttons and routes a choice to the auto-location request.
	 */
	private boolean _refineAutoDetectedLocations = false;
	/**
	 * Holds one name per parsed LocationIdentifier, in the order of the JSON array, and is shown
	 * in place of the backend list.
	 */
	private List<String> _refineAutoDetectedLocationsList = null;

	//when set via the intent extra, the update result is also shown as a toast.
	private Boolean _forceToast = false;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is added, so this comes before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Makes the window 80% of the screen width, e.g. 1080 px wide gives (int)(1080 * 0.8) =
		// 864 px.
		int dialogWidth = (int) (dm.widthPixels * 0.8);
		setContentView(R.layout.login_location_activity);
		// setLayout runs after setContentView so the window is sized like a dialog: fixed width,
		// height following its content.
		getWindow().setLayout(dialogWidth, LayoutParams.WRAP_CONTENT);

		_autoPresenceEnabled = getStandByApplication().getAppSettings().getBoolSetting("feature_presence");

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("force_toast")) {
				// The flag is only ever turned on, so a missing or false extra leaves the default
				// of false.
				if ( extras.getBoolean("force_toast") ) {
					_forceToast = true;
				}
			}
			// Both keys are required; with only one, the activity stays in normal mode and loads
			// every location.
			if (extras.containsKey("locationIdentifiers") && extras.containsKey("bssid")) {
				// The flag is set before parsing, so it stays true even if the JSON below fails to
				// parse.
				_refineAutoDetectedLocations = true;
				Log.w(TAG,"[PresenceLocationActivity] locationIdentifiers are given as extra data. Show them instead of all locations and process it as an auto detected value.");
				try {
					_bssid = extras.getString("bssid");
					final String jsonIdentifiers = extras.getString("locationIdentifiers");
					// The anonymous TypeReference keeps the generic element type so Jackson builds
					// LocationIdentifier objects rather than maps.
					List<LocationIdentifier> identifiers = JOM.getInstance().readValue(jsonIdentifiers,new TypeReference<List<LocationIdentifier>>(){} );
					
					_refineAutoDetectedLocationsList = new ArrayList<String>();
					for (LocationIdentifier locationIdentifier : identifiers) {
						_refineAutoDetectedLocationsList.add(locationIdentifier.getLocationName());
					}
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		}

		// The callback just forwards the service to this activity's own onStandByServiceReady
		// override.
		requestService(new onStandByServiceReady() {
			public void onStandByServiceReady(StandByService service) {
				self.onStandByServiceReady(service);
			}
		});
	}

	@Override
	protected void onStandByServiceReady(StandByService es) {
		Log.w(TAG,"[PresenceLocationActivity] onStandByServiceReady");
		self.standByService = es;

		// Refine mode needs no backend round trip, because the names already came with the intent.
		if ( this._refineAutoDetectedLocations ) {
			buildSelector(this._refineAutoDetectedLocationsList);
		} else {
			this.loadActivitySpecificData();
		}
	}

	public void loadActivitySpecificData() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					final long start = System.currentTimeMillis();
					final PresenceLocationsRefreshRunnable request = new PresenceLocationsRefreshRunnable(standByService.getMobileAgent(),
							new PresenceLocationsRefreshRunnable.Request(), new PresenceLocationsRefreshRunnable.Response(), standByService);
					// The request runs synchronously on this worker thread, so the duration logged
					// below covers the whole backend call.
					request.run();
					final long duration = System.currentTimeMillis() - start;
					Log.w(TAG,"Loading presence locations took; " + duration + " ms");
					self.runOnUiThread(new Runnable() {
						public void run() {
							// Only the empty hook runs here; the list itself reaches the selector
							// through onPresenceLocationsResponse.
							self.processActivitySpecificData();
						}
					});			
				} catch (final Throwable t) {
					t.printStackTrace();
					self.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(self, "Could not execute: load presence locations", Toast.LENGTH_LONG).show();
							// An empty selector still shows its buttons, so the user can cancel,
							// choose auto or choose not present after a failed load.
							buildSelector(new ArrayList<String>());
						}
					});
				}			
			}
		}).start();
	}


	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	@Subscribe
	public void onPresenceLocationsResponse(PresenceLocationsRefreshRunnable.Response response) {
		// When the response carries a throwable, an empty selector is shown.
		if ( response.getThrowable() == null ) {
			// Starts as an empty list so that, if getResult throws, the selector is still built
			// with no entries.
			List<String> locations = new ArrayList<String>();
			try {
				locations = response.getResult();
			} catch (Exception e) {
				e.printStackTrace();
			}

			System.out.println(locations);
			buildSelector(locations);
		} else {
			Toast.makeText(this, "Could not execute: load presence locations", Toast.LENGTH_LONG).show();
			buildSelector(new ArrayList<String>());
		}
	}

	private void buildSelector(List<String> locations) {
		AlertDialog.Builder selectorBuilder = new AlertDialog.Builder(this);

		// Marks the entry equal to this extra, e.g. "Office" is shown as "Office (" plus the
		// presence_location_current text plus ")"; without the extra no entry matches.
		String currentLocationName = "";
		if (getIntent().hasExtra("currentLocationName")) {
			currentLocationName = getIntent().getStringExtra("currentLocationName");
		}

		selectorBuilder.setTitle(	getResources().getString(R.string.presence_location_title) + ". " +	 ("\n" ) );

		// Each pair keeps the raw name as first, which the click handler sends to the backend, and
		// the shown text as second.
		final ArrayAdapter<StringsPair> arrayAdapter = new ArrayAdapter<StringsPair>(this, android.R.layout.select_dialog_singlechoice);

		for (String location : locations) {
			String description = location;

			if (location.equals(currentLocationName)) {
				description += " (" + getResources().getString(R.string.presence_location_current) + ")";
			}
			arrayAdapter.add(new StringsPair<String, String>(location, description));
		}

		selectorBuilder.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				finish();
			}
		});

		// Auto is offered only when the feature is on and the activity is not in refine mode.
		if ( _autoPresenceEnabled && !_refineAutoDetectedLocations ) {			
			selectorBuilder.setPositiveButton(getResources().getString(R.string.btn_presence_auto), new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					EasyTracker.getTracker(getApplicationContext()).sendEvent("Presence", "Selector", "Auto", null);

					BusProvider.getBus().post( new StandByAppEvent("presence_enable_auto_mode","Clicked auto mode button via dashboard"));

					System.out.println("Chosen presence: automatic");

					// commit writes the AUTO mode synchronously, so the preference is stored
					// before the update request starts.
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(self).edit();
					editor.putString("presence_local_mode", Settings.PRESENCE_MODES.AUTO.toString());
					editor.commit();

					//set locationName null to use auto presence.
					updatePresenceLocation(false, null, dialog);

					//scan new location
					BusProvider.getBus().post( new RequestSSIDPresenceCheckEvent());

					//start geofence service, if enabled
					BusProvider.getBus().post( new RestartGeofenceServiceEvent("presencelocationactivity"));
				}
			});
		} else {
			Log.w(TAG,"Auto presence detection is not enabled for this domain, so the button is hidden. -OR- _refineAutoDetectedLocations = true (and thus auto is not an option now; its already the case)");
		}

		if ( !_refineAutoDetectedLocations ) {
			// Not present asks for confirmation first; confirming sends state false with an empty
			// name, unlike Auto, which sends null.
			selectorBuilder.setNeutralButton(getResources().getString(R.string.btn_presence_not_present), new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface fDialog, int which) {
					System.out.println("Chosen presence: not present");

					new AlertDialog.Builder(self)
					.setTitle(R.string.warning_manual_presence_title)
					.setMessage(R.string.warning_manual_presence_text)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();

							EasyTracker.getTracker(getApplicationContext()).sendEvent("Presence", "Selector", "NotPresent", null);
							// The outer selector is passed so it is cancelled once the request
							// succeeds, and its cancel listener then finishes the activity.
							updatePresenceLocation(false, "", fDialog);
						}

					})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							EasyTracker.getTracker(getApplicationContext()).sendEvent("Presence", "Selector", "NotPresentCancel", null);
							dialog.cancel();
							// Cancelling the selector as well runs its cancel listener, which
							// closes the activity.
							fDialog.cancel();
						}
					}).show();
				}
			});
		}

		selectorBuilder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface fDialog, int which) {
				StringsPair pair = arrayAdapter.getItem(which);
				// The raw name, not the shown text with its "(current)" suffix, is what gets sent
				// to the backend.
				final String location = (String) pair.first;
				System.out.println("Chosen presence location: " + location);

				// A manual pick in normal mode needs confirmation, while a refine-mode pick is
				// applied at once as the auto-detected location.
				if ( !_refineAutoDetectedLocations ) {
					new AlertDialog.Builder(self)
					.setTitle(R.string.warning_manual_presence_title)
					.setMessage(R.string.warning_manual_presence_text)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.yes,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();

							EasyTracker.getTracker(getApplicationContext()).sendEvent("Presence", "Selector", "Present", null);
							BusProvider.getBus().post( new StandByAppEvent("presence_enable_manual_mode","Clicked manual mode button via dashboard (even after warning)"));

							if ( !_refineAutoDetectedLocations ) {
								updatePresenceLocation(true, location, fDialog);	
							} else {
								updateAutoPresenceLocation(true, location, fDialog);
							}
						}

					})
					.setNegativeButton(android.R.string.no,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							EasyTracker.getTracker(getApplicationContext()).sendEvent("Presence", "Selector", "PresentCancel", null);
							dialog.cancel();
							fDialog.cancel();
							finish();
						}
					}).show();
				} else {
					if ( !_refineAutoDetectedLocations ) {
						updatePresenceLocation(true, location, fDialog);	
					} else {
						updateAutoPresenceLocation(true, location, fDialog);
					}
				}
			}
		});

		// Listeners are attached to the Dialog returned by show, since the builder offers no
		// cancel or dismiss hooks here.
		final Dialog dialog = selectorBuilder.show();

		// Cancel covers the back key, the Cancel button and the dialog.cancel() calls above, and
		// each one closes the activity.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				if ( _refineAutoDetectedLocations ) {
					EasyTracker.getTracker(getApplicationContext()).sendEvent("Presence", "SelectorRefine", "Cancel", null);
				} else {
					EasyTracker.getTracker(getApplicationContext()).sendEvent("Presence", "Selector", "Cancel", null);
				}
				finish();
			}
		});

		// Dismiss also fires after a cancel, so a cancel records both a Cancel and a Dismiss
		// event; dismiss alone does not finish.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if ( _refineAutoDetectedLocations ) {
					EasyTracker.getTracker(getApplicationContext()).sendEvent("Presence", "SelectorRefine", "Dismiss", null);
				} else {
					EasyTracker.getTracker(getApplicationContext()).sendEvent("Presence", "Selector", "Dismiss", null);
				}
			}
		});
	}

	/**
	 * Sends one manual presence request: state true with a name sets a location, false with ""
	 * means not present, and false with null hands control to auto presence. On success it cancels
	 * d; on failure it shows a Crouton and leaves the dialog open.
	 */
	private void updatePresenceLocation(final boolean state, final String locationName, final DialogInterface d) {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					final long start = System.currentTimeMillis();
					// Request fields are chained onto the request object before the runnable is
					// built, so both values are set before run starts.
					final PresenceManualLocationSetRunnable request = new PresenceManualLocationSetRunnable(standByService.getMobileAgent(),
							new PresenceManualLocationSetRunnable.Request().setLocation(locationName).setState(state),
							new PresenceManualLocationSetRunnable.Response(), standByService);
					request.run();
					final long duration = System.currentTimeMillis() - start;
					Log.w(TAG,"Updating presence location took; " + duration + " ms");
					self.runOnUiThread(new Runnable() {
						public void run() {
							// d is checked for null before cancel, so a caller may pass no dialog.
							if (d != null) {
								d.cancel();
							}
						}
					});			
				} catch (final Throwable t) {
					t.printStackTrace();
					self.runOnUiThread(new Runnable() {
						public void run() {
							Crouton.showText(self, "Could not execute: set presence location", Style.ALERT);
						}
					});
				}	
			}
		}).start();
	}

	private void updateAutoPresenceLocation(final boolean state, final String locationName, final DialogInterface d) {
		// Posted on the calling thread before the request starts, so the name-to-BSSID pairing is
		// announced even if the backend call later fails.
		BusProvider.getBus().post( new NetworkSessionLocationSetEvent().setLocationName(locationName).setBssid( _bssid ) );
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					final long start = System.currentTimeMillis();
					final PresenceAutoLocationSetRunnable request = new PresenceAutoLocationSetRunnable(standByService.getMobileAgent(),
							new PresenceAutoLocationSetRunnable.Request().setLocationName(locationName).setState(state),
							new PresenceAutoLocationSetRunnable.Response(), standByService);
					request.run();
					final long duration = System.currentTimeMillis() - start;
					Log.w(TAG,"Updating auto presence location took; " + duration + " ms");
					self.runOnUiThread(new Runnable() {
						public void run() {
							if (d != null) {
								d.cancel();
							}
						}
					});				
				} catch (final Throwable t) {
					t.printStackTrace();
					self.runOnUiThread(new Runnable() {
						public void run() {
							Crouton.showText(self, "Could not execute: set auto presence location", Style.ALERT);
						}
					});
				}	
			}
		}).start();
	}

	@Subscribe
	public void onLocationChangeResponse(PresenceManualLocationSetRunnable.Response response) {
		// The boxed result is unboxed when passed to the boolean parameter of
		// checkLocationChangeResult.
		Boolean result = response.getResult();
		checkLocationChangeResult(result,"MANUAL");
	}

	@Subscribe
	public void onAutoLocationChangeResponse(PresenceAutoLocationSetRunnable.Response response) {
		Boolean result = response.getResult();
		checkLocationChangeResult(result,"AUTO");
	}

	/**
	 * Handles the result of either request type. With _forceToast it shows a toast for both
	 * outcomes, on false it also posts a notification whose text depends on attemptType, and it
	 * then finishes the activity either way.
	 */
	private void checkLocationChangeResult(boolean result, String attemptType) {
		System.out.println("Presence location change status check: " + result);



		if ( _forceToast ) {
			if (result == false ) {
				Toast.makeText(this, getResources().getString(R.string.presence_update_manual_failed), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(this, getResources().getString(R.string.presence_update_manual_success), Toast.LENGTH_LONG).show();
			}
		}

		// Notify user in case it fails
		if (result == false) {

			String header = getResources().getString(R.string.presence_update_failed_title );
			String text;
			if (attemptType.equals("AUTO") ) {
				text = getResources().getString(R.string.presence_update_auto_failed );
				EasyTracker.getTracker(getApplicationContext()).sendEvent("Presence", "ManualAutoUpdate", "Failed", null);
			} else {
				text  = getResources().getString(R.string.presence_update_manual_failed );
				EasyTracker.getTracker(getApplicationContext()).sendEvent("Presence", "ManualUpdate", "Failed", null);
			}
			
			NotificationManager mNotificationManager = 
			        (NotificationManager) self.getSystemService(Context.NOTIFICATION_SERVICE);

			// Notification channels exist only from API 26, so the tips channel is created there
			// before the builder below names channel "standby_tips".
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				mNotificationManager.createNotificationChannel(NotificationChannels.createNotificationTips());
			}

			// Use NotificationCompat.Builder to set up our notification.
			NotificationCompat.Builder builder =
			        new NotificationCompat.Builder(self, "standby_tips");

			//icon appears in device notification bar and right hand corner of notification
			builder.setSmallIcon(R.drawable.ic_location_on_grey600_36dp);
			// The notification removes itself when tapped, and DEFAULT_ALL adds sound, vibration
			// and lights.
			builder.setAutoCancel(true);
			builder.setDefaults(Notification.DEFAULT_ALL);

			// False lets each new failure alert the user again, even while an earlier one is still
			// shown.
			builder.setOnlyAlertOnce(false);           
			// how it appears in notificaitonBar
			builder.setContentTitle( header );
			builder.setContentText(text);
			builder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));

			//click action (start Main dashboard):
			Intent intent = new Intent(self, MainActivity.class);     


			// Tapping opens MainActivity; FLAG_UPDATE_CURRENT with request code 0 reuses any
			// existing PendingIntent and updates its extras.
			builder.setContentIntent(PendingIntent.getActivity(self, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

			if (mNotificationManager != null) {
				// A fixed id means a new failure replaces the earlier notification instead of
				// adding a second one.
				mNotificationManager.notify( 741134, builder.build());
			}

		}
		// The activity closes after success and failure alike, since the result is reported
		// through the toast or the notification.
		finish();         
	}

	//hook for working on the loaded data; empty by default.
	public void processActivitySpecificData() {

	}


}
