package com.velrovia.standby_vanilla.service;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.events.PresenceMinorLocationUpdateEvent;
import com.velrovia.standby_vanilla.events.PresenceUpdateEvent;
import com.velrovia.standby_vanilla.events.StandByAppEvent;
import com.velrovia.standby_vanilla.events.logevents.PresenceAppLogEvent;
import com.velrovia.standby_vanilla.notifications.NotificationChannels;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.EasyTracker;
import com.velrovia.standby_vanilla.util.Settings;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import nl.dorvonex.bluenet.ble.extended.BleDeviceFilter;
import nl.dorvonex.bluenet.ble.extended.structs.BleDevice;
import nl.dorvonex.bluenet.ble.extended.structs.BleDeviceList;
import nl.dorvonex.bluenet.service.BleScanService;
import nl.dorvonex.bluenet.service.callbacks.EventListener;
import nl.dorvonex.bluenet.service.callbacks.IntervalScanListener;
import nl.dorvonex.bluenet.service.callbacks.ScanDeviceListener;

/**
 * Interval scanner for BLE beacons that runs only while the stored or posted presence state is
 * PRESENT. At the end of each scan window it reports the closest beacon as the minor location on
 * the app bus.
 */
public class DoBeaconService extends BleScanService implements EventListener, ScanDeviceListener, IntervalScanListener {

	private String TAG = DoBeaconService.class.getCanonicalName();
	
	private SharedPreferences 		prefs;
	private boolean 				isScanning = false;
	private String 					_lastBeaconAddress = null;
	/**
	 * Kept fixed so each update replaces the one beacon notification and removeBeaconNotification
	 * cancels that same one.
	 */
	private int 					_mNotificationId = 40834704;

	@Override
	public void onCreate() {
		
		Log.w("Beacons","BeaconService is started");
		
		// Register on the app bus
		BusProvider.getBus().register(this);
		
		// Log the new service as app event
		BusProvider.getBus().post(new StandByAppEvent("service_dobeacon_created", ""));
		
		// Get preferences
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// SDK check
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			
			// Notify the user
			Toast.makeText(this, this.getResources().getString(R.string.presence_error_beacon_sdk), Toast.LENGTH_LONG).show();
			
			// Disable bluetooth beacon detection
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(this.getResources().getString(R.string.setting_presence_detection_minor_key), "");
			editor.commit();
			
			// Log for the app log
			BusProvider.getBus().post(new PresenceAppLogEvent()
					.setPresenceResultStatus(null)
					.setPresenceLocationType("minor")
					.setText("Instantly stopping bluetooth beacon detection service, because there is an SDK check error (API's not supported)."));
		
			// Log for Google Analytics
			EasyTracker.getTracker(getApplicationContext()).sendEvent("Presence", "Beacons", "SDK error", null);
			
			// Destroy the service
			stopSelf();
			
			// Returns before super.onCreate(), so the scan base is never initialised. onDestroy
			// still runs, and stopContinuesScanning does nothing there because isScanning is still
			// false.
			return;
			
		}

		// BLE hardware check
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

			// Notify the user
			Toast.makeText(this, this.getResources().getString(R.string.presence_error_beacon_ble), Toast.LENGTH_LONG).show();
			
			// Disable bluetooth beacon detection
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(this.getResources().getString(R.string.setting_presence_detection_minor_key), "");
			editor.commit();
			
			// Log for the app log
			BusProvider.getBus().post(new PresenceAppLogEvent()
					.setPresenceResultStatus(null)
					.setPresenceLocationType("minor")
					.setText("Instantly stopping bluetooth beacon detection service, because there is a BLE error (hardware not supported)."));
		
			// Log for Google Analytics
			EasyTracker.getTracker(getApplicationContext()).sendEvent("Presence", "Beacons", "BLE error", null);
			
			// Destroy the service
			stopSelf();
			
			return;
		}
		
		// Init the bluetooth settings (as used by the BleScanService)
		super.onCreate();

		// Read the stored status of the major presence
		String presenceState = prefs.getString("presence_local_state", Settings.PRESENCE_STATES.NOT_PRESENT.toString());
		
		// Log for the app log
		BusProvider.getBus().post(new PresenceAppLogEvent()
				.setPresenceResultStatus(null)
				.setPresenceLocationType("major")
				.setText("Created bluetooth beacon scanning service"));
				
		// start service instantly if the user is already present
		if (presenceState.equalsIgnoreCase(Settings.PRESENCE_STATES.PRESENT.toString())) {

			// Start the scanning
			startContinuesScanning();
			
			// Log for the app log
			BusProvider.getBus().post(new PresenceAppLogEvent()
					.setPresenceResultStatus(null)
					.setPresenceLocationType("major")
					.setText("Starting bluetooth beacon scanning service instantly, because the user is already present at a major location"));							
			
		} else {
			
			// Log for the app log
			BusProvider.getBus().post(new PresenceAppLogEvent()
					.setPresenceResultStatus(null)
					.setPresenceLocationType("major")
					.setText("NOT starting the bluetooth beacon scanning service instantly, because the user is NOT present at a major location"));		
			
		}
	}

	/**
	 * Scanning is stopped before unregistering so its null location is still posted. Unregistering
	 * before super.onDestroy keeps a late PresenceUpdateEvent from restarting the scan on a
	 * torn-down base.
	 */
	@Override
	public void onDestroy() {
		
		Log.w("Beacons","BeaconService is destroyed");
		
		// Stop the scanning
		stopContinuesScanning();
		
		// Log the killed service as app event
		BusProvider.getBus().post(new StandByAppEvent("service_dobeacon_destroyed", ""));

		// Log for the app log
		BusProvider.getBus().post(new PresenceAppLogEvent()
				.setPresenceResultStatus(null)
				.setPresenceLocationType("major")
				.setText("Destroyed bluetooth beacon scanning service"));		
		
		// Unregister from BUS
		BusProvider.getBus().unregister(this);
		
		// onCreate can return before super.onCreate(), so the base teardown may run uninitialised.
		// Any exception is printed and dropped, and the bus is already unregistered by then.
		try {

			super.onDestroy();

		} catch (Exception e) {

			e.printStackTrace();
		
		}
	}
	
	/**
	 * Started-only service; any bind attempt throws.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void onEvent(Event event) {
		switch (event) {

		case BLUETOOTH_INITIALIZED: {
			Log.w(TAG, "Event: BLUETOOTH_INITIALIZED");
			break;
		}

		// Only clears the minor location. isScanning stays true, so the interval scan is not
		// restarted or reset here.
		case BLUETOOTH_TURNED_OFF: {
			Log.w(TAG, "Event: BLUETOOTH_TURNED_OFF");
			
			// User should be marked as not present at a local minor/beacon location (we have no way to be sure he isn't somewhere else)
			// Send a null state to the presence service (will interpret this in the appropriate way)
			BusProvider.getBus().post(new PresenceMinorLocationUpdateEvent().setLocation(null));
			
			break;
		}

		default: {
			Log.w(TAG, "Event: " + event);
			break;
		}
		}
	}

	@Override
	public void onScanStart() {

		Log.w(TAG, "onScanStart");
		
	}

	@Override
	public void onDeviceScanned(BleDevice device) {
		
		// Intentionally empty, results are handled at the end of each scan interval
		
	}

	/**
	 * Runs once per scan window. The device with the strongest RSSI is reported only when its
	 * address differs from the last one reported. An empty window clears the minor location and
	 * removes the notification. In "bssid" mode (compared case-insensitively) nothing is analysed
	 * or posted, apart from the debug prefs write.
	 */
	@Override
	public void onScanEnd() {
		
		Log.w(TAG, "onScanEnd");
		
		// Get a list with all the scanned devices (and sort them)
		BleDeviceList list = getDeviceMap().getRssiSortedList();
		
		// Add all BLE info to shared prefs (here for debugging)
		addBleInfoToSharedPrefs(list);
		
		// Get the configured preferences
		String bluetoothIdentificationMethod = prefs.getString(this.getResources().getString(R.string.setting_presence_detection_minor_key), "");
		
		// Precondition for continuing: we should not be using the bssid detection (alone)
		if (!bluetoothIdentificationMethod.equalsIgnoreCase("bssid")) {
			
			// Analyze the results, depending on which are found
			if (list != null && list.size() > 0) {
				
				// Get closest device/beacon
				BleDevice closestfoundBeacon = list.get(0);
				
				// Check if there is a new beacon
				if (_lastBeaconAddress != null && closestfoundBeacon.getAddress().equals(_lastBeaconAddress)) {
					
					// There is still the same beacon nearby, so don't update the presence again
					Log.e(TAG, "Beacon found (" + closestfoundBeacon.getName() + " / " + closestfoundBeacon.getAddress() + "), but same as the previous. Not updating presence again" +
							" [UUID=" + closestfoundBeacon.getProximityUuid() + 
							", ADDR: " + closestfoundBeacon.getAddress() + 
							",  MAJOR=" + closestfoundBeacon.getMajor() + 
							", MINOR=" + closestfoundBeacon.getMinor() + "]");
					
					
				} else {

					// Update the beacon address
					_lastBeaconAddress = closestfoundBeacon.getAddress();
					
					// Is this a beacon that has uuid, major or minor values?
					if (closestfoundBeacon.getProximityUuid() == null && closestfoundBeacon.getMajor() == 0 && closestfoundBeacon.getMinor() == 0) {
						
						// It doesn't have any location based settings available, use the name instead
						// NOTE: In this case multipe locations can be flagged as present at the same time (instead of the default single location behavior)
						Log.e(TAG, "Closest beacon (new or changed), updating presence to location (based on beacon name): " + closestfoundBeacon.getName());
						
						// Update the beacon notification
						updateBeaconNotification(null,closestfoundBeacon.getName());
						
						// Log for the app log
						BusProvider.getBus().post(new PresenceAppLogEvent()
								.setPresenceResultStatus(null)
								.setPresenceLocationType("major")
								.setText("Beacon minor location found based on beacon name (missing uuid/major/minor info)"));							
						
						// Trigger another interval based presence check, based on beacons
						// NOTE: PresenceService should see the minor presence server as the highest priority input, so the major presence service will update the presence based on beacons
						BusProvider.getBus().post(new PresenceMinorLocationUpdateEvent().setLocation(closestfoundBeacon.getName()));
						
				    } else {

				    	// Use uuid/major/minor combination to identify the location
				    	// NOTE: This should ensure only one hit for this configuration. Multiple locations should normally not be flagged as present at the same time
				    	// NOTE: If this is triggered, the presence service can also handle ('null') updates without problems, because it will always search by UUID, major AND minor, or not at all, thereby ensuring only one location might be affected at any one time!
				    	Log.e(TAG, "Closest beacon (new or changed), updating presence based on beacon uuid, major and/or minor. Addr=" + _lastBeaconAddress );
				    	// A beacon counts as having no location data only when the UUID is null
				    	// and major and minor are both 0. Any other combination is sent as
				    	// uuid/major/minor.
				    	Log.e(TAG, "Closest beacon: UUID=" + closestfoundBeacon.getProximityUuid() + 
										", ADDR: " + closestfoundBeacon.getAddress() + 
										",  MAJOR=" + closestfoundBeacon.getMajor() + 
										", MINOR=" + closestfoundBeacon.getMinor() );
						
				    	// Log for the app log
						BusProvider.getBus().post(new PresenceAppLogEvent()
								.setPresenceResultStatus(null)
								.setPresenceLocationType("major")
								.setText("Beacon minor location found based uuid/major/minor info"));							
						
				    	// Trigger another interval based presence check, based on beacons
						// NOTE: The PresenceService should see the minor presence server as the highest priority input, so the minor presence service will update the presence based on beacons
						BusProvider.getBus().post(new PresenceMinorLocationUpdateEvent().setUuid(closestfoundBeacon.getProximityUuid() == null ? null : closestfoundBeacon.getProximityUuid().toString()).setMinor(closestfoundBeacon.getMinor()).setMajor(closestfoundBeacon.getMajor()));
						
				    }
				}
			} else {
				
				// _lastBeaconAddress is reset, so a later window that finds that same
				// beacon as closest reports it again.
				_lastBeaconAddress = null;
				Log.e(TAG, "No beacons, updating presence to false");
				
				// Update the beacon notification
				removeBeaconNotification();
				
				// User should be marked as not present at a local minor/beacon location (we have no way to be sure he isn't somewhere else)
				// Send a null state to the presence service (will interpret this in the appropriate way)
				BusProvider.getBus().post(new PresenceMinorLocationUpdateEvent().setLocation(null));
								
			}
		}
	}
	
	/**
	 * Idempotent through isScanning. _lastBeaconAddress is reset so the first window after a start
	 * always reports its closest beacon.
	 */
	private void startContinuesScanning() {
	
		if (!isScanning) {
		
			Log.w(TAG, "Start continues scanning");
		
			// No active device for the moment;
			_lastBeaconAddress = null;
			
			// Set status of the service
			isScanning = true;

			// Register for bluetooth events
			registerEventListener(this);
			
			// Register an interval scan listener to get notified on the start and end 
			// of a scan interval.
			registerIntervalScanListener(this);
			
			// Set the interval scan parameters (1.5 seconds scan, 20 seconds pause)
			setScanInterval(1500);
			// One cycle is 1500 ms scanning plus 20000 ms pause, so the closest beacon is
			// re-evaluated about every 21.5 s.
			setScanPause(20000);
			
			// Start scanning, filtering for any stone
			startIntervalScan(BleDeviceFilter.anyStone);	
	
			
		} else {
			
			Log.w(TAG, "Not started scanning, already scanning");
			
		}
	}

	/**
	 * Stop continues scanning, or the presence data will be wrong!
	 * 
	 */
	private void stopContinuesScanning() {
		
		// Idempotent through isScanning. In "bssid" mode no null location is posted, so stopping
		// the beacon scan leaves the bssid-based minor presence as it is.
		if (isScanning) {
		
			Log.w(TAG, "Stop continues scanning");
			
			// Stop scanning
			isScanning = false;
			
			// Read prefs
			String bluetoothIdentificationMethod = prefs.getString(this.getResources().getString(R.string.setting_presence_detection_minor_key), "");
			
			// User should be marked as non interrupted (we have no way to be sure he isn't somewhere else)
			// Send a null state to the presence service (will interpret this in the appropriate way)
			if (!bluetoothIdentificationMethod.equalsIgnoreCase("bssid")) {

				BusProvider.getBus().post(new PresenceMinorLocationUpdateEvent().setLocation(null));
			
			} else {
				
				// Log for the app log
				BusProvider.getBus().post(new PresenceAppLogEvent()
						.setPresenceResultStatus(null)
						.setPresenceLocationType("minor")
						.setText("Prevent sending null presence while beacon service stops. Minor mode set to: " + bluetoothIdentificationMethod));

			}
			
			// Unregister recieving events
			unregisterEventListener(this);
			// Listeners are removed before the scan stops, so no onScanEnd from a final window
			// reaches a stopped service.
			unregisterIntervalScanListener(this);
			
			// Stop scanning
			stopIntervalScan();
			
			// Clear scan results;
			this.clearDeviceMap();
			// Clearing both means a later start cannot report devices or an address left over from
			// this run.
			_lastBeaconAddress = null;

			// Remove notification
			removeBeaconNotification();
		
		} else {
			
			Log.w(TAG, "Not stopped scanning, scanner not running");		
		}
		
	}
	
	/**
	 * Note, here for debugging and testing
	 */
	private void addBleInfoToSharedPrefs(BleDeviceList list) {
		
		// Debug snapshot of every device in the window. It is stored under "bleDeviceList" only on
		// API 23 and up; below that, apply() commits an empty edit.
		SharedPreferences.Editor editor = prefs.edit();
		ArrayList<String> devicesArray = new ArrayList<String>();

		for (int i = 0; i < list.size(); i++) {
			BleDevice bleDevice = list.get(i);
			String deviceToString = "(name: " + bleDevice.getName() + ", minor: " + bleDevice.getMinor() + ", major: " + bleDevice.getMajor() + ", address: " + bleDevice.getAddress() + ", proximityUuid: " + bleDevice.getProximityUuid() + ")";
			devicesArray.add(deviceToString);
		}

		// Only store the list on Marshmallow or higher
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Gives one string such as "[(name: a, minor: 1, ...), (name: b, ...)]", which
			// replaces the previous snapshot.
			editor.putString("bleDeviceList", String.valueOf(devicesArray));
		}
		editor.apply();

		
	}
	
	/**
	 * A null title falls back to the default beacon title. The notification is ongoing and alerts
	 * only on its first post; later updates change the text silently.
	 */
	private void updateBeaconNotification(String notificationTitle, String content) {

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		//If Android version is Oreo or higher, then create channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// On API 26 and up a notification is only shown if its channel exists. Re-creating an
			// existing channel does not reset it, so this runs on every update.
			mNotificationManager.createNotificationChannel(NotificationChannels.createNotificationBeacon());
		}

		// Icon to show in the status bar
		int iconResource = R.drawable.ic_bluetooth_connected_grey_600_24dp;
		
		// Set the Notification Title , with the default value
		NotificationCompat.Builder mBuilder;
		if (notificationTitle == null) notificationTitle = getResources().getString(R.string.beacon_service_title);

		mBuilder = new NotificationCompat.Builder (this, "beacon_service")
				.setSmallIcon(iconResource)
				.setContentTitle(notificationTitle)
				.setOnlyAlertOnce(true)
				.setUsesChronometer(false)
				.setWhen(System.currentTimeMillis())
				.setOngoing(true)
				.setStyle(new NotificationCompat.BigTextStyle()
						.bigText(getResources().getString(R.string.beacon_notification_label) + ": " + content))
				.setContentText(getResources().getString(R.string.beacon_notification_label) + ": " + content);

		if (mNotificationManager != null) {
			// Build the notification and post it (NOTE: _mNotificationID
			// should always be the same, so that only 1 notification exists)
			mNotificationManager.notify(_mNotificationId, mBuilder.build());
		}
	}
	
	private void removeBeaconNotification() {
		
		 // Cancelling an id that isn't shown has no effect, so this may run when no beacon was
		 // ever found.
		 NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (mNotificationManager != null) {
			mNotificationManager.cancel(_mNotificationId); 
		}
	}
	
	/**
	 * Get updated presence from presence service.
	 */
	@Subscribe
	public void onPresenceRefreshRunnableResponse(PresenceUpdateEvent event) {
	
		// PRESENT starts scanning and any other state stops it. Both calls are idempotent, so
		// repeated updates with the same state only add log entries.
		if (event != null) {
			
			// Get the updated data
			Enum currentState = event.getPresenceState();
			Log.w(TAG, "Incoming presence update: " + currentState.toString());
			
			if (currentState == Settings.PRESENCE_STATES.PRESENT) {
	
				// We should start scanning for beacons and continue to do so until the user is no longer present in the area, because the minor location should be used (if possible)
				
				// Log for the app log
				BusProvider.getBus().post(new PresenceAppLogEvent()
						.setPresenceResultStatus(null)
						.setPresenceLocationType("major")
						.setText("Starting bluetooth beacon scanning (again), because the user is present at a major location"));	
				
				startContinuesScanning();
			
			} else {
				
				// We should stop scanning beacons (we are not at the major location, so don't scan for beacon location, because that could mark the user as present at a location that he is not near anymore)
				
				// Log for the app log
				BusProvider.getBus().post(new PresenceAppLogEvent()
						.setPresenceResultStatus(null)
						.setPresenceLocationType("major")
						.setText("Stopping bluetooth beacon scanning (again), because the user is NO LONGER present at a major location"));		
				
				// Stop the beacon scanner
				stopContinuesScanning();
				
			}
			
		}
		
	}	

	/**
	 * After the process is killed, the system recreates the service and onCreate re-reads the
	 * stored presence state to decide whether to scan. The intent is never used, so a null
	 * redelivery needs no handling.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

}
