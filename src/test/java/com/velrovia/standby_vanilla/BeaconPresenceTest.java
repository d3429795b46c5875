/*
 * Logs in with geofences for the site and beacons for the room, picks the DoBeaconService start
 * intent out of the started-services queue, and starts that service with it. It then hands the
 * service a found BLE device directly. After a short virtual wait the test polls the backend's
 * presence until the room name arrives.
 */
package com.velrovia.standby_vanilla;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.DoBeaconService;

import org.junit.Test;

import java.time.Duration;
import java.util.UUID;

import nl.dorvonex.bluenet.ble.extended.structs.BleDevice;

/** A beacon seen by DoBeaconService becomes the user's room (minor location) at the backend. */
public class BeaconPresenceTest extends StandByTestCase {

    @Test
    public void reportsTheRoomOfAScannedBeacon() {
        // The beacon path needs the Bluetooth LE system feature reported as present.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Geofences for the site (so no WiFi check marks the user absent), beacons for the room
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.setting_presence_detection_major_key), "geo")
                .putString(context.getString(R.string.setting_presence_detection_minor_key), "beacons")
                .putString("presence_local_state", "PRESENT").commit();
        loggedIn("anna", "1111");
        Intent started;
        // Drains started services until the beacon service's intent; if login never started it,
        // the queue runs dry and started becomes null, failing the loop.
        do started = shadowOf((Application) context).getNextStartedService();
        while (!started.getComponent().getClassName().equals(DoBeaconService.class.getName()));

        DoBeaconService scanner = startService(DoBeaconService.class, started);
        scanner.onDeviceFound(new BleDevice("C1:00:00:00:00:01", "garage", -60,
                UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e"), 1, 1));
        // Advances the main Looper 1.5 virtual seconds so delayed main-thread work after the scan
        // can run before polling.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        waitUntil(() -> "Garage".equals(RestApi.getInstance().getStandByApi().getPresence(false).get("minorName")), 15);
    }
}
