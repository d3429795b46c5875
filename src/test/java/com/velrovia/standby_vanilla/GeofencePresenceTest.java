/*
 * Drives geofence presence from start to finish. The first test starts MultiGeofenceService and
 * lets its 60 s setup delay pass. It then hands GeofenceTransitionsIntentService an enter intent
 * packed the way Play services packs one, and polls the backend until the user reads as present.
 * The second test stores a local location, then opens EnteredGeofencesListActivity and checks the
 * shown name. It then clicks the restart menu item and expects the text to become "Absent" and a
 * new MultiGeofenceService start to be queued.
 */
package com.velrovia.standby_vanilla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.gms.location.Geofence;
import com.velrovia.standby_vanilla.app.EnteredGeofencesListActivity;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.GeofenceTransitionsIntentService;
import com.velrovia.standby_vanilla.service.MultiGeofenceService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;

/**
 * A geofence enter delivered as Play services does sets the user present on the backend; the
 * entered-geofences screen shows the current geofence and restarts geofencing.
 */
public class GeofencePresenceTest extends StandByTestCase {

    @Test
    public void enteringALocationSetsThePresence() {
        loggedIn("bram", "2222");
        // Both location grants are given before the service starts, so they are in place when the
        // service runs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        // Without a device location, the geofences are set up after 60 s.
        startService(MultiGeofenceService.class, new Intent());
        // Advances the main looper's virtual clock by the full 60 s, so work posted with delays up
        // to then runs without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));

        // Play services puts each triggering geofence in the intent as a marshalled parcel.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) new Geofence.Builder().setRequestId("Kazerne Noord-1").setCircularRegion(52.3791, 4.9003, 150)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER)
                .build()).writeToParcel(parcel, 0);
        // The geofence-list extra is a list of byte arrays, one marshalled Geofence per element;
        // here it holds one, with request id "Kazerne Noord-1".
        ArrayList<byte[]> geofences = new ArrayList<>();
        geofences.add(parcel.marshall());
        startService(GeofenceTransitionsIntentService.class, new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences));

        // The presence update reaches the backend asynchronously, so the backend's map is polled;
        // Boolean.TRUE.equals also copes with a missing or null "present" entry.
        waitUntil(() -> Boolean.TRUE.equals(RestApi.getInstance().getStandByApi().getPresence(false).get("present")), 30);
    }

    /** The next MultiGeofenceService start, or null. */
    private Intent geofenceServiceStart() {
        // Pops Robolectric's started-service queue until a MultiGeofenceService intent turns up or
        // the queue is empty; intents of other services are consumed on the way.
        Intent i;
        do i = shadowOf((Application) context).getNextStartedService();
        while (i != null && !i.getComponent().getClassName().equals(MultiGeofenceService.class.getName()));
        return i;
    }

    @Test
    public void theEnteredGeofencesScreenShowsTheLocationAndRestartsGeofencing() {
        PreferenceManager.getDefaultSharedPreferences(context).edit() // no Wi-Fi check overwrites the location below
                .putString(context.getString(R.string.setting_presence_detection_major_key), "none").commit();
        loggedIn("bram", "2222");
        // Written after login, so this is the location the screen finds when it opens.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("presence_local_location", "Kazerne Noord").commit();
        ActivityController<EnteredGeofencesListActivity> controller = start(EnteredGeofencesListActivity.class, null);
        TextView current = controller.get().findViewById(R.id.current_present_geofence_text);
        assertEquals("Kazerne Noord", current.getText().toString());

        // Discards queued starts up to and including the first MultiGeofenceService one, so the
        // check after the click sees the start the restart causes.
        geofenceServiceStart();
        shadowOf(controller.get()).clickMenuItem(R.id.entered_geofences_activity_restart_geofencing);
        // No looper idle runs between the click and this assert, so the reset to "Absent" is
        // already visible by then.
        assertEquals("Absent", current.getText().toString());
        assertTrue(geofenceServiceStart() != null);
        // Runs the rest of the activity lifecycle so the screen is torn down before the next test.
        controller.pause().stop().destroy();
    }
}
