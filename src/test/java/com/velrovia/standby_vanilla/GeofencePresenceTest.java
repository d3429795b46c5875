package com.velrovia.standby_vanilla;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.GeofenceTransitionsIntentService;
import com.velrovia.standby_vanilla.service.MultiGeofenceService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

/** A geofence enter delivered as Play services does sets the user present on the backend. */
public class GeofencePresenceTest extends StandByTestCase {

    @Test
    public void enteringALocationSetsThePresence() {
        loggedIn("bram", "2222");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Without a device location, the geofences are set up after 60 s.
        startService(MultiGeofenceService.class, new Intent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));

        // Play services puts each triggering geofence in the intent as a marshalled parcel.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) new Geofence.Builder().setRequestId("Kazerne Noord-1").setCircularRegion(52.3791, 4.9003, 150)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .build()).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<>();
        geofences.add(parcel.marshall());
        startService(GeofenceTransitionsIntentService.class, new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences));

        waitUntil(() -> Boolean.TRUE.equals(RestApi.getInstance().getStandByApi().getPresence(false).get("present")), 30);
    }
}
