/*
 * Runs Bluetooth LE beacon ranging inside a started service. It tracks the nearest beacon, shows
 * it in an ongoing notification and posts presence updates on the event bus. onCreate checks the
 * SDK level and BLE support, and if either is lacking it clears the presence setting and stops
 * itself. Otherwise it registers a Bluetooth state receiver, adds a beacon parser and binds to the
 * BeaconManager. When binding completes, onBeaconServiceConnect applies the low scan timings,
 * installs the range callback and starts ranging for any beacon. setHighFrequencyDetection
 * switches between the two timing sets, and onDestroy unbinds, unregisters and removes the
 * notification.
 */
package com.velrovia.standby_vanilla.service;

import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.events.AutoPresenceUpdateEvent;
import com.velrovia.standby_vanilla.notifications.NotificationChannels;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.EasyTracker;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.powersave.BackgroundPowerSaver;
import org.altbeacon.beacon.service.RangedBeacon;

public class BeaconService extends Service implements BeaconConsumer {

    private String TAG = BeaconService.class.getCanonicalName();
    private BeaconManager _beaconManager;
    /**
     * The last nearest beacon's name, address and rounded distance let the range callback act only
     * when the nearest beacon changes. All three are reset when a pass sees no beacon.
     */
    private String _lastBeaconName = null;
    private String _lastBeaconAddress = null;
    private double _lastBeaconDistance = 0;

    private int _SCAN_PERIOD = 1500;

    /**
     * All periods and intervals are in milliseconds. A period is how long each scan lasts, and an
     * interval is the pause between scans. The high set pauses 6000 ms in both modes, while the
     * low set pauses 10000 ms in the background and 8000 ms in the foreground.
     */
    private int _HIGH_SCAN_PERIOD_BACKGROUND = 1500;
    private int _HIGH_SCAN_INTERVAL_BACKGROUND = 6000;

    private int _HIGH_SCAN_PERIOD_FOREGROUND = 1500;
    private int _HIGH_SCAN_INTERVAL_FOREGROUND = 6000;

    private int _LOW_SCAN_PERIOD_BACKGROUND = 1500;
    private int _LOW_SCAN_INTERVAL_BACKGROUND = 10000;

    private int _LOW_SCAN_PERIOD_FOREGROUND = 1500;
    private int _LOW_SCAN_INTERVAL_FOREGROUND = 8000;

    /**
     * These values are passed to RangedBeacon as the sample expiration time. The high setting
     * keeps 4000 ms of distance samples and the low setting keeps 8000 ms.
     */
    private int _HIGH_SCAN_EXPIRATION = 4000;
    private int _LOW_SCAN_EXPIRATION = 8000;


    /**
     * Read by the state receiver to check whether Bluetooth is switching off.
     */
    BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

    private BroadcastReceiver _mReceiver = null;
    /**
     * A fixed id, so each update replaces the same notification and removeBeaconNotification
     * cancels it.
     */
    private int _mNotificationId = 834704;

    /**
     * Static, so one instance is held per process; it is created when onCreate passes its checks
     * and set to null in onDestroy.
     */
    private static BackgroundPowerSaver backgroundPowerSaver;


    @Override
    public void onCreate() {
        Log.w("Beacons", "BeaconService is started");

        // The BLE scanning APIs start at API level 18, so older devices leave through this branch.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Toast.makeText(this, this.getResources().getString(R.string.presence_error_beacon_sdk), Toast.LENGTH_LONG).show();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            // Clears the stored presence detection value. Returning right after stopSelf leaves
            // _beaconManager and _mReceiver null, and onDestroy checks for that.
            editor.putString(this.getResources().getString(R.string.setting_presence_detection_minor_key), "");
            editor.commit();

            EasyTracker.getTracker(this.getApplicationContext()).sendEvent("Presence", "Beacons", "SDK error", null);

            this.stopSelf();
            return;
        }

        if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, this.getResources().getString(R.string.presence_error_beacon_ble), Toast.LENGTH_LONG).show();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(this.getResources().getString(R.string.setting_presence_detection_minor_key), "");
            editor.commit();

            EasyTracker.getTracker(this.getApplicationContext()).sendEvent("Presence", "Beacons", "BLE error", null);

            this.stopSelf();
            return;
        }

        // ENABLE BACKGROUND POWER SAVING
        BeaconService.backgroundPowerSaver = new BackgroundPowerSaver(this);

        // MANAGE BLUETOOTH STATE CHANGES
        _mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only logs the change; scanning and binding are left as they are when Bluetooth
                // turns off.
                if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    if (btAdapter.getState() == BluetoothAdapter.STATE_TURNING_OFF) {
                        Log.w("Beacons", "BeaconService cannot work, bluetooth is turned off");
                    }
                }
            }
        };

        // REGISTER CHANGE OF BLUETOOTH SETTING
        this.registerReceiver(_mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        // INIT THE LISTEN BEACON
        _beaconManager = BeaconManager.getInstanceForApplication(this);

        // The parser is added before bind so that scanning, once the binding connects, recognizes
        // beacons of this layout.
        _beaconManager.getBeaconParsers().add(
                new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25"));

        // LISTEN TO BEACON
        _beaconManager.bind(this);
    }

    @Override
    public void onDestroy() {
        Log.w("Beacons", "BeaconService is destroyed");

        // This is null when onCreate stopped early on the SDK or BLE check.
        if (_beaconManager != null) {
            _beaconManager.unbind(this);
        }

        if (_mReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; the exception is caught and printed so destruction continues.
            try {
                this.unregisterReceiver(_mReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        this.removeBeaconNotification();

        this._beaconManager = null;
        BeaconService.backgroundPowerSaver = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Sticky, so the system may recreate the service after killing it; the intent, which can
        // then be null, is not used.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; any bind attempt fails with this exception.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onBeaconServiceConnect() {

        // START WITH A LOW SCAN FREQUENCY
        try {
            _beaconManager.setBackgroundBetweenScanPeriod(_LOW_SCAN_INTERVAL_BACKGROUND);
            _beaconManager.setForegroundBetweenScanPeriod(_LOW_SCAN_INTERVAL_FOREGROUND);
            _beaconManager.setBackgroundScanPeriod(_LOW_SCAN_PERIOD_BACKGROUND);
            _beaconManager.setForegroundScanPeriod(_LOW_SCAN_PERIOD_FOREGROUND);
            // Pushes the new periods to the running scan; failures are printed and ranging is
            // still set up below.
            _beaconManager.updateScanPeriods();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        RangedBeacon.setSampleExpirationMilliseconds(_LOW_SCAN_EXPIRATION);


        _beaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {

                // An empty collection takes the else branch, which clears the presence state.
                if (beacons.size() > 0) {
                    Beacon nearestBeacon = null;

                    for (Beacon one : beacons) {
                        String address = one.getBluetoothAddress();
                        String name = one.getBluetoothName();
                        // Rounds to two decimals for the log: 1.2345 becomes 123.45, which rounds
                        // to 123, giving 1.23.
                        double distance = Math.round(one.getDistance() * 100) / 100.0;
                        Log.i(TAG, "Beacon " + name + " (" + address + ") is about " + distance + " meters away.");

                        // Keeps the beacon with the smallest distance; on a tie the one seen first
                        // stays.
                        if (nearestBeacon == null || (distance < nearestBeacon.getDistance())) {
                            nearestBeacon = one;
                        }
                    }

                    // The notification and event change only when the nearest beacon's address or
                    // name differs from the stored one. A distance change alone updates neither.
                    if (_lastBeaconAddress == null || _lastBeaconName == null
                            || !nearestBeacon.getBluetoothAddress().equals(_lastBeaconAddress)
                            || !_lastBeaconName.equals(nearestBeacon.getBluetoothName())) {

                        Log.i(TAG, "Closest beacon location changed from "+_lastBeaconName+" ("+_lastBeaconAddress+") to "+nearestBeacon.getBluetoothName()+"("+nearestBeacon.getBluetoothAddress()+")");

                        _lastBeaconAddress = nearestBeacon.getBluetoothAddress();
                        _lastBeaconName = nearestBeacon.getBluetoothName();
                        _lastBeaconDistance = Math.round(nearestBeacon.getDistance() * 100) / 100.0;

                        // Passing a null title makes updateBeaconNotification use its default
                        // title.
                        updateBeaconNotification(null,
                                _lastBeaconName + ", " + _lastBeaconDistance + "m (" + _lastBeaconAddress + ")"
                        );
                        BusProvider.getBus().post(new AutoPresenceUpdateEvent().setLocation(_lastBeaconName).setState(true));
                    }
                } else {
                    // This runs on every ranging pass that sees no beacon, so the false update is
                    // posted each such pass, not only once on the change.
                    Log.i(TAG, "Did not see one single beacon.");
                    removeBeaconNotification();
                    BusProvider.getBus().post(new AutoPresenceUpdateEvent().setLocation(null).setState(false));
                    _lastBeaconAddress = null;
                    _lastBeaconName = null;
                    _lastBeaconDistance = 0;
                }
            }
        });
        try {
            // A region with all identifiers null matches every beacon of the registered layouts.
            _beaconManager.startRangingBeaconsInRegion(new Region("myRangingUniqueId", null, null, null));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs _beaconManager to be set, that is, after onCreate has passed its checks and before
     * onDestroy. For example, true switches to scans of 1500 ms every 6000 ms with 4000 ms sample
     * expiration; false restores the low set.
     */
    public void setHighFrequencyDetection(boolean state) {

        try {
            if(state == true)
            {

                Log.i(TAG, "Set scan frequency to high");

                // SCAN MORE OFTEN
                _beaconManager.setBackgroundBetweenScanPeriod(_HIGH_SCAN_INTERVAL_BACKGROUND);
                _beaconManager.setForegroundBetweenScanPeriod(_HIGH_SCAN_INTERVAL_FOREGROUND);
                _beaconManager.setBackgroundScanPeriod(_HIGH_SCAN_PERIOD_BACKGROUND);
                _beaconManager.setForegroundScanPeriod(_HIGH_SCAN_PERIOD_FOREGROUND);
                _beaconManager.updateScanPeriods();
                RangedBeacon.setSampleExpirationMilliseconds(_HIGH_SCAN_EXPIRATION);

            } else {

                Log.i(TAG, "Set scan frequency to low");

                // SCAN LESS OFTEN
                _beaconManager.setBackgroundBetweenScanPeriod(_LOW_SCAN_INTERVAL_BACKGROUND);
                _beaconManager.setForegroundBetweenScanPeriod(_LOW_SCAN_INTERVAL_FOREGROUND);
                _beaconManager.setBackgroundScanPeriod(_LOW_SCAN_PERIOD_BACKGROUND);
                _beaconManager.setForegroundScanPeriod(_LOW_SCAN_PERIOD_FOREGROUND);
                _beaconManager.updateScanPeriods();
                RangedBeacon.setSampleExpirationMilliseconds(_LOW_SCAN_EXPIRATION);

            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }

    }

    private void updateBeaconNotification(String title, String message) {

        NotificationManager notificationManager =
                (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26. Creating an existing channel again leaves it
        // unchanged, so calling this on every update is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(NotificationChannels.createNotificationBeacon());
        }

        if (title == null) {
            title = "Beacon locatie";
        }

        // Posts to channel id beacon_service.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "beacon_service");

        // Ongoing makes the notification non-dismissable by the user. It stays until
        // removeBeaconNotification cancels it, and only alerting once keeps updates quiet.
        mBuilder.setSmallIcon(R.drawable.ic_bluetooth_searching_grey_600_24dp)
                .setContentTitle(title)
                .setOnlyAlertOnce(true)
                .setUsesChronometer(false)
                .setWhen(System.currentTimeMillis())
                .setOngoing(true)

                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))

                .setContentText(message);

        if (notificationManager != null) {
            notificationManager.notify(_mNotificationId, mBuilder.build());
        }
    }

    private void removeBeaconNotification() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Cancelling an id that is not showing has no effect, so this can run on every empty
        // ranging pass and again in onDestroy.
        notificationManager.cancel(_mNotificationId);
    }
}
