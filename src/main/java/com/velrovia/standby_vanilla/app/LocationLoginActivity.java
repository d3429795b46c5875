/*
 * Shows a window at 80% of the screen width that waits for the bound StandByService, then
 * refreshes the login locations on a background thread. The locations response is turned into a
 * single-choice dialog. Picking an entry sends that location on another background thread and then
 * updates the service's session on the UI thread. Two Otto @Subscribe methods take the response
 * types: one builds the dialog, and the other finishes the activity. The standByService field is
 * shared by all of these steps and is set before any background work reads it.
 */
package com.velrovia.standby_vanilla.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ArrayAdapter;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.callbacks.onStandByServiceReady;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.runnables.LocationSetRunnable;
import com.velrovia.standby_vanilla.runnables.LocationsRefreshRunnable;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.EasyTracker;
import com.velrovia.standby_vanilla.util.StringsPair;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@Deprecated
public class LocationLoginActivity extends BaseActivity {
	private static final String TAG = LocationLoginActivity.class.getName();

	private final LocationLoginActivity self = this;

	private StandByService standByService = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this comes ahead of
		// super.onCreate and setContentView.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		super.onCreate(savedInstanceState);

		// For example, a 1080 px wide screen gives an 864 px window; the height wraps the content.
		int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.80);
		setContentView(R.layout.login_location_activity);
		getWindow().setLayout(width, LayoutParams.WRAP_CONTENT);

		// The service arrives asynchronously, so loading starts only from its ready callback.
		requestService(new onStandByServiceReady() {
			@Override
			public void onStandByServiceReady(final StandByService pStandByService) {
				self.onStandByServiceReady(pStandByService);
			}
		});
	}

	@Override
	protected void onStandByServiceReady(StandByService pStandByService) {
		Log.w(TAG, "[ProfileActivity] onStandByServiceReady");
		// This must be assigned before the load starts, because the background thread dereferences
		// standByService.
		self.standByService = pStandByService;
		loadActivitySpecificData();
	}

	// Runs in the background
	public void loadActivitySpecificData() {
		// The refresh blocks on the network, so it runs here; UI work is posted back with
		// runOnUiThread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Load locations
					long start = System.currentTimeMillis();
					(new LocationsRefreshRunnable(
							standByService.getMobileAgent(),
							new LocationsRefreshRunnable.Request()
								.setUuid(standByService.getMobileAgent().getUsername())
								.setIncludeAllOption(true),
							new LocationsRefreshRunnable.Response(),
							standByService
					)).run();
					// The timing covers only the synchronous run() call, which executes on this
					// thread.
					long time = System.currentTimeMillis() - start;
					Log.w(TAG, "Loading locations took; " + time + " ms");

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							self.processActivitySpecificData();
						}
					});
				} catch (Throwable t) {
					t.printStackTrace();
					// Any Throwable from the refresh, including one from a missing service, ends
					// up as this alert instead of crashing the thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Crouton.showText(self, "Could not execute: refresh login locations", Style.ALERT);
						}
					});
				}
			}
		}).start();
	}

	// Runs in the GUI thread
	public void processActivitySpecificData() {
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return true;
	}
	
	@Subscribe
	public void onLocationsResponse(LocationsRefreshRunnable.Response response) {
		// On a failed refresh no dialog is shown; an alert says so and the activity stays open.
		if (response.getThrowable() == null) {
			// Starting from an empty list means that if getData throws, the loop adds nothing and
			// the dialog opens with no entries.
			List<HashMap<String, String>> output = new ArrayList<HashMap<String, String>>(); 
			try {
				output = response.getData();
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.out.println(output);
	
			// Set up dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String currentLocation = RestApi.getInstance().getLocationLogin();
			// A null or empty stored location falls back to the default "all" label.
			if (currentLocation == null || currentLocation.equals("")) {
				currentLocation = getResources().getString(R.string.login_location_default_all);
			}
			
			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle(getResources().getString(R.string.login_location_title) + ". \n");
			
			final ArrayAdapter<StringsPair<String, String>> arrayAdapter = new ArrayAdapter<StringsPair<String, String>>(this, android.R.layout.select_dialog_singlechoice);
			for (HashMap<String, String> item : output) {
				// An entry without a name is shown as "N/A", and one without an id gets an empty
				// id.
				String name = (item.containsKey("name")) ? item.get("name").toString() : "N/A";
				String uuid = (item.containsKey("id")) ? item.get("id").toString() : "";
												
				// Mark the current location if found
				String _name = name.toLowerCase();
				// The id is lowercased before it is compared, and a match keeps the original name
				// casing plus the current-location suffix.
				if (uuid.toLowerCase().equals(currentLocation)) {
					_name = name + " (" + getResources().getString(R.string.login_location_current) + ")";
				}				
				// Capitalized string.
				if (_name.length() > 0) {
					// Only the first character is uppercased; for example, an unmarked "NORTH Hub"
					// becomes "north hub" and then "North hub".
					_name = Character.toString(_name.charAt(0)).toUpperCase() + _name.substring(1);
				}
				// The id is stored as first, which is what a selection sends, and the display
				// label is stored as second.
				arrayAdapter.add(new StringsPair<String, String>(uuid, _name));
			}
			// Cancel button
			builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					EasyTracker.getTracker(getApplicationContext()).sendEvent("Login", "Location", "Cancel", null);
					dialog.dismiss();
					// Cancelling also closes the activity, because the dialog is its only content.
					finish();
				}
			});

			builder.setAdapter(arrayAdapter, new OnClickListener() {
				public void onClick(final DialogInterface fDialog, int item) {
					// The clicked position indexes the adapter in the same order the entries were
					// added.
					final String location = arrayAdapter.getItem(item).first;

					System.out.println("Chosen two-level login location: " + location);
					EasyTracker.getTracker(getApplicationContext()).sendEvent("Login", "Location", location, null);
	            	
	            	new Thread(new Runnable() {
						@Override
						public void run() {
	            			try {
	            				long start = System.currentTimeMillis();
	            				(new LocationSetRunnable(
	            						standByService.getMobileAgent(),
										new LocationSetRunnable.Request()
											.setLocation(location),
	            						new LocationSetRunnable.Response(),
	            						standByService
	            				)).run();
	            				long time = System.currentTimeMillis() - start;
	            				Log.w(TAG, "Updating two-level login location took; " + time + " ms");
	            				
	            				// Handle response in the GUI
	            				runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// This runs only after the set call succeeds. On failure
										// the dialog stays open and an alert is shown instead.
										standByService.resetLocationSpecificDataRefreshTimes();
										standByService.setLocalSessionLocation(location);
										fDialog.dismiss();
									}
								});
            					
	            			} catch (Throwable t) {
	            				t.printStackTrace();
	            				runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Crouton.showText(self, "Could not execute: set login location", Style.ALERT);
									}
								});
	            			}
						}
					}).start();
					
				}
			});
			
			AlertDialog dialog = builder.show();

			// The cancel listener is attached after show(), so back or an outside tap closes the
			// activity.
			dialog.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
		} else {
			Crouton.showText(this, "Could not execute: refresh login locations", Style.ALERT);
		}
	}
	
	@Subscribe
	public void onLocationChangeResponse(LocationSetRunnable.Response response) { 
		// The activity finishes whatever the status is; the status is only printed.
		boolean status = response.getResult();
		System.out.println("Location change status check: " + status);
		finish();
	}
}
