/*
 * Keeps Android geofences registered for the locations stored in shared preferences, and reports a
 * presence when the device is already inside one of them at start. Each start request waits for a
 * first usable fix from the fused location client, or for a 60 second fallback. It then removes
 * the old registrations, rebuilds the request IDs and adds new geofences. When the add call
 * completes, the fix is compared with every stored geofence. Above 95 geofences with a known fix,
 * only the 95 nearest are kept, plus three wider fences centred on the fix. Static fields hold the
 * client, the monitored map and the registered IDs, and the static helpers at the end of the class
 * read them.
 */
package com.velrovia.standby_vanilla.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velrovia.standby_vanilla.backend_entities.GeofenceData;
import com.velrovia.standby_vanilla.backend_entities.LocationIdentifier;
import com.velrovia.standby_vanilla.events.SetUserPresenceEvent;
import com.velrovia.standby_vanilla.events.StandByAppEvent;
import com.velrovia.standby_vanilla.events.logevents.PresenceAppLogEvent;
import com.velrovia.standby_vanilla.jackson.JOM;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.CheckPermissions;
import com.velrovia.standby_vanilla.util.LocationAccuracyCheck;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Started service whose lifecycle drives the geofences: onCreate registers the instance on the
 * bus, each onStartCommand schedules one rebuild, and onDestroy cancels any pending start and
 * unregisters the geofences it knows of. Most steps post a PresenceAppLogEvent, and often a
 * StandByAppEvent, through BusProvider.
 */
public class MultiGeofenceService extends Service {

    private static final String TAG = MultiGeofenceService.class.getCanonicalName();

    /**
     * Cap on the location geofences kept when the stored list is larger. On the nearest-first path
     * three refresh triggers are added on top, giving 98 registrations, under the 100 per app that
     * Android geofencing accepts.
     */
    private static final int maxNumberOfGeofences = 95;

    /**
     * Static, so it is shared by every instance of the service; onStartCommand and onDestroy show
     * when it is set and cleared.
     */
    private static boolean geofencingIsAlreadyStarting = false;

    /** PUBLIC **/
    public enum TYPE {
        /**
         * PRESENCE is DEFAULT_TYPE, the value used when a start intent carries no TYPE_EXTRA.
         */
        PRESENCE,
        AVAILABILITY
    }

    /**
     * Their names are the strings getGeofenceErrorString returns for three GeofenceStatusCodes
     * values and for codes the library cannot name.
     */
    public enum GEO_ERROR {
        NONE,
        NOT_AVAILABLE,
        TO_MANY_GEO_FENCES,
        TO_MANY_PENDING_INTENTS,
        UNKNOWN
    }

    /**
     * Intent extra key for the monitoring type; onStartCommand reads it as a serialized TYPE,
     * while getGeofencePendingIntent writes the type's name as a String.
     */
    public static String TYPE_EXTRA = "multi_geofence_type";
    /**
     * Keys in each entry of locationsMap that hold the location name and ID; the refresh triggers
     * fill them with fixed GEOFENCE-REFRESH-TRIGGER values instead.
     */
    public static String NAME_MAPPING_LOCATION_FIELD = "location";
    public static String NAME_MAPPING_LOCATION_ID_FIELD = "location_id";

    /**
     * Used when the start intent has no TYPE_EXTRA and when the pending intent is built before any
     * type was chosen.
     */
    public static TYPE DEFAULT_TYPE = TYPE.PRESENCE;

    /**
     * Geofence objects built by populateGeofenceList for the current start and handed to the
     * GeofencingRequest; startGeofencing replaces it with a new list each time.
     */
    protected static ArrayList<Geofence> mGeofenceList;
    /**
     * Set true when an add succeeds and false when any removal succeeds.
     */
    private static boolean mGeofencesAdded = false;
    /**
     * Cached by getGeofencePendingIntent; startGeofencing nulls it so the next call builds one
     * that carries the current selectedType.
     */
    private PendingIntent mGeofencePendingIntent;
    /**
     * Maps request ID to geofence attributes: "lat", "long", "radius", the two name-mapping
     * fields, and "distance_from_current_location" when a fix was known. It is rebuilt at each
     * start and, above the cap, replaced by a filtered copy, so a reference taken earlier keeps
     * the old contents.
     */
    private static HashMap<String, HashMap<String, Object>> locationsMap = new HashMap<>();
    /**
     * Request IDs registered by the last populateGeofenceList run. removeGeofences and onDestroy
     * unregister by these IDs, and removeGeofenceByRequestId drops single entries after a
     * confirmed removal.
     */
    private static List<String> addedGeofenceRequestIds = new ArrayList<>();
    /**
     * Null until the first startGeofencing call in the process; the removal methods test it for
     * null before use.
     */
    private static GeofencingClient mGeofencingClient;

    /**
     * Fix delivered by the location callback. It is null until a fix reaches this instance, and
     * while it is null, distance ranking, refresh triggers and the manual inside check are all
     * skipped.
     */
    private Location mCurrentLocation;
    /**
     * Chosen in onStartCommand; still null before the first start of this instance.
     */
    private TYPE selectedType = null;
    /**
     * These four fields keep the fallback runnable and the location request of the latest start,
     * so onDestroy can cancel both.
     */
    private Handler pendingStartHandler;
    private Runnable pendingStartRunnable;
    private FusedLocationProviderClient pendingLocationClient;
    private LocationCallback pendingLocationCallback;

    /**
     * Schedules one geofence start and returns START_STICKY in every branch, so the system may
     * restart the service after killing it. The steps are: permission check, guard against a start
     * already pending, type selection and reset of entered-location state. Then a 60 second
     * fallback races the first usable location fix. When the fix wins, the callback cancels the
     * fallback before calling startGeofencing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.w(TAG, "onStartCommand");

        // If the background permission is missing, no start is scheduled and the
        // stopped-geofencing warning is shown. geofencingIsAlreadyStarting is left untouched, so a
        // later start request can try again once permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            /** From Android 10 on, geofencing needs the background location permission **/

            boolean allowAmbientLocation = CheckPermissions.checkAccessBackgroundPermissions(getApplicationContext());

            if (!allowAmbientLocation) {
                Log.w(TAG, "onStartCommand cancelled geofence starting for now since we dont have the location permission yet");
                BusProvider.getBus().post(new PresenceAppLogEvent()
                        .setPresenceResultStatus(null)
                        .setPresenceLocationType("major")
                        .setPresenceMode("auto")
                        .setPresenceType("geo")
                        .setPresencePresence(null)
                        .setPresenceLocation(null)
                        .setText("Geofence starting cancelled for now: Missing location permissions"));

                // This warning is withdrawn at the next start that passes the permission check, or
                // when geofences are added successfully.
                GeofenceTransitionsIntentService.sendWarningNotificationAboutStoppedGeofencing(getApplicationContext());

                return START_STICKY;
            }
        }

        // At this point the permission is present or not required, so any earlier
        // stopped-geofencing warning is removed before the start goes on.
        GeofenceTransitionsIntentService.cancelWarningNotification(getApplicationContext());

        // This static flag stops a second start while the 60 second fallback or the location
        // callback is still pending. It is cleared just before one of those two paths calls
        // startGeofencing, or when the service is destroyed.
        if (geofencingIsAlreadyStarting) {
            Log.w(TAG, "onStartCommand geofence cancelled for now since 'geofencingIsAlreadyStarting' is already true (and thus will start within the next 60 seconds or so...)");
            BusProvider.getBus().post(new PresenceAppLogEvent()
                    .setPresenceResultStatus(null)
                    .setPresenceLocationType("major")
                    .setPresenceMode("auto")
                    .setPresenceType("geo")
                    .setPresencePresence(null)
                    .setPresenceLocation(null)
                    .setText("Geofence starting cancelled for now since 'geofencingIsAlreadyStarting' is already true (and thus will start within the next 60 seconds or so...)"));
            return START_STICKY;
        }
        // Set before any asynchronous work, so a start request that arrives during the wait below
        // is turned away by the check above.
        geofencingIsAlreadyStarting = true;

        // A null intent, as a START_STICKY restart can deliver, falls back to DEFAULT_TYPE, like
        // an intent without the extra.
        if (intent != null && intent.hasExtra(TYPE_EXTRA)) {
            // The extra must hold the TYPE enum itself; any other Serializable value makes this
            // cast throw.
            selectedType = (TYPE)intent.getSerializableExtra(TYPE_EXTRA);
        } else {
            selectedType = DEFAULT_TYPE;
        }

        Log.w(TAG, "Service started in mode: "+selectedType);

        BusProvider.getBus().post(new StandByAppEvent("geofence_service_started", "Type: "+selectedType.toString()));

        /** Reset geofence module internal state **/
        GeofenceTransitionsIntentService.setLastLocationEnter(null);

        /** Reset geofence entered locations storage (at least that is our setup right now) **/
        PreferenceManager.getDefaultSharedPreferences(this).edit().remove("geofence_entered_locations_list").commit();

        /**
         * Prepare to start pending geofences after 60 seconds,
         * just a "safety" use-case to make sure we at least TRY to start WITHOUT
         * having the current location.
         *
         * If we end up having the location before it hits our runnable, then we will immediately start
         * (and also cancel) this "must assume we don't have a current location" runnable.
         * OTHERWISE, the "don't have a current location" runnable will kick in.
         *
         * So we either start immediately when we have a current location to go with or
         * we start when  MUST assume we don't have that location at that time to go with.
         */
        final Handler delayedGeofenceStartHandler = new Handler(Looper.getMainLooper());
        // Fallback path: it runs on the main looper 60 seconds after scheduling, unless the
        // location callback removes it first. It starts geofencing with whatever mCurrentLocation
        // holds, which is null if no fix has reached this instance yet.
        final Runnable delayGeofenceStartRunnable = new Runnable() {
            public void run() {
                BusProvider.getBus().post(new PresenceAppLogEvent()
                        .setPresenceResultStatus(null)
                        .setPresenceLocationType("major")
                        .setPresenceMode("auto")
                        .setPresenceType("geo")
                        .setPresencePresence(null)
                        .setPresenceLocation(null)
                        .setText("Geofence starting via fallback mechanism [after 60s] (didnt get current device location on time)"));

                BusProvider.getBus().post(new StandByAppEvent("geofence_service_start_via_fallback", ""));

                // Cleared before startGeofencing, so the flag stops blocking new start requests
                // once the rebuild begins.
                geofencingIsAlreadyStarting = false;
                startGeofencing(selectedType);
            }
        };

        // 60*1000 = 60000 ms, four times the 15000 ms update interval requested below.
        delayedGeofenceStartHandler.postDelayed(delayGeofenceStartRunnable, 60*1000);
        // Kept in fields so onDestroy can remove the runnable if the service ends before either
        // path fires.
        pendingStartHandler = delayedGeofenceStartHandler;
        pendingStartRunnable = delayGeofenceStartRunnable;

        /** Setup the listening of the current device location **/
        LocationRequest req = LocationRequest.create();

        // With a 15000 ms interval and an 18000 ms maximum batching wait, a fix can reach the
        // callback well before the 60000 ms fallback. The request ends by itself after three
        // deliveries.
        req.setInterval(15*1000);
        req.setFastestInterval(2*1000);
        req.setMaxWaitTime(18*1000); // max time updates may be batched before they are delivered
        req.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        req.setNumUpdates(3); // Dont need "INFINITY": We've got one decent location record and then we'll move on

        // The callback below removes itself from this same client once it has a usable fix.
        FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
        pendingLocationClient = mFusedLocationClient;
        // The callback is stored in pendingLocationCallback inside the same expression, so
        // onDestroy can unregister it. It runs on the main looper, the same thread as the fallback
        // runnable, so the two never run at the same time.
        mFusedLocationClient.requestLocationUpdates(req, pendingLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                super.onLocationResult(locationResult);

                // This overwrites any fix left from an earlier start of this instance. On a null
                // last location the updates are not removed, so a later delivery, up to the three
                // requested, can still start geofencing.
                mCurrentLocation = locationResult.getLastLocation();
                if (mCurrentLocation == null) {
                    Log.w(TAG, "onLocationResult provided a null location, ignoring the value");
                    return;
                }

                // Removing the updates after the first usable fix stops later deliveries from
                // starting geofencing a second time.
                mFusedLocationClient.removeLocationUpdates(this);

                /**
                 * Cancel the "start if location was unavailable 60 seconds forward" runnable,
                 * since we will start within a second after setting the current location
                 */
                delayedGeofenceStartHandler.removeCallbacks(delayGeofenceStartRunnable);

                BusProvider.getBus().post(new PresenceAppLogEvent()
                        .setPresenceResultStatus(null)
                        .setPresenceLocationType("major")
                        .setPresenceMode("auto")
                        .setPresenceType("geo")
                        .setPresencePresence(null)
                        .setPresenceLocation(null)
                        .setText("Geofence starting as expected via callback with initial location: "+mCurrentLocation.getProvider().toString()+" geolocation: "+mCurrentLocation.getLatitude()+","+mCurrentLocation.getLongitude()+"; accuracy="+mCurrentLocation.getAccuracy()+"; speed="+mCurrentLocation.getSpeed()+"; bearing="+mCurrentLocation.getBearing()));

                BusProvider.getBus().post(new StandByAppEvent("geofence_service_start_with_initial_location", ""));

                // Same order as in the fallback: the flag is cleared first, then the rebuild runs
                // with mCurrentLocation set, so populateGeofenceList can rank geofences by
                // distance.
                geofencingIsAlreadyStarting = false;
                startGeofencing(selectedType);
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                super.onLocationAvailability(locationAvailability);

                // Only logged; an unavailable location cancels nothing, and the fallback still
                // fires after 60 seconds if no fix arrives.
                boolean isLocationAvailable = locationAvailability.isLocationAvailable();
                Log.w(TAG, "Geofence starting: isLocationAvailable = "+isLocationAvailable+" (if true, expecting an update pretty soon / if false, it will try in the coming X seconds, but might fail)");
                BusProvider.getBus().post(new PresenceAppLogEvent()
                        .setPresenceResultStatus(null)
                        .setPresenceLocationType("major")
                        .setPresenceMode("auto")
                        .setPresenceType("geo")
                        .setPresencePresence(null)
                        .setPresenceLocation(null)
                        .setText("Geofence starting: isLocationAvailable = "+isLocationAvailable+" (if true, expecting an update pretty soon / if false, it will try in the coming X seconds, but might fail)"));
            }

        }, Looper.getMainLooper());

        return START_STICKY;
    }

    /**
     * Runs once per service instance before its first onStartCommand. It registers the instance on
     * the bus, paired with the unregister in onDestroy, and clears the last entered location so
     * the first manual inside check is not filtered against an old value.
     */
    @Override
    public void onCreate() {
        Log.w(TAG, "onCreate");

        BusProvider.getBus().register(this);
        BusProvider.getBus().post(new PresenceAppLogEvent()
                .setPresenceResultStatus(null)
                .setPresenceLocationType("major")
                .setPresenceMode("auto")
                .setPresenceType("geo")
                .setPresencePresence(null)
                .setPresenceLocation(null)
                .setText("Geofence services created"));

        BusProvider.getBus().post(new StandByAppEvent("geofence_service_created", ""));

        /** Reset geofence module internal state **/
        GeofenceTransitionsIntentService.setLastLocationEnter(null);
    }

    /**
     * Tears down in this order: pending start paths, start flag, registered geofences, bus
     * registration. Both geofence removals are asynchronous, so their callbacks may run after this
     * method has returned.
     */
    @Override
    public void onDestroy() {
        Log.w(TAG, "onDestroy");

        BusProvider.getBus().post(new PresenceAppLogEvent()
                .setPresenceResultStatus(null)
                .setPresenceLocationType("major")
                .setPresenceMode("auto")
                .setPresenceType("geo")
                .setPresencePresence(null)
                .setPresenceLocation(null)
                .setText("Geofence services destroyed"));
        BusProvider.getBus().post(new StandByAppEvent("geofence_service_destroyed", ""));

        // Without this, a fallback already posted to the main looper would still call
        // startGeofencing on the destroyed instance when its 60 seconds run out.
        if (pendingStartHandler != null) {
            pendingStartHandler.removeCallbacks(pendingStartRunnable);
        }
        if (pendingLocationClient != null && pendingLocationCallback != null) {
            pendingLocationClient.removeLocationUpdates(pendingLocationCallback);
        }
        // Cleared here because the flag is static: a pending start that never completes would
        // otherwise block every later onStartCommand, including those of a new instance.
        geofencingIsAlreadyStarting = false;

        // mGeofencingClient is static, so it is non-null once any instance has run
        // startGeofencing, even if this instance never did.
        if (mGeofencingClient == null) {
            /* If per chance this was already destroyed, don't do anything */
        } else {
            try {
                // Removes every geofence registered with this service's pending intent.
                // getGeofencePendingIntent rebuilds one if the cache is empty, and it targets the
                // same service with request code 0. Android matches PendingIntents without
                // comparing extras, so the rebuilt one refers to the same registration.
                mGeofencingClient.removeGeofences(getGeofencePendingIntent()).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            mGeofencesAdded = false;
                            Log.w(TAG, "[onDestroy MultiGeofenceService - pending intent] onResult: removeGeofences reported a successful result");
                            BusProvider.getBus().post(new PresenceAppLogEvent()
                                    .setPresenceResultStatus(null)
                                    .setPresenceLocationType("major")
                                    .setPresenceMode("auto")
                                    .setPresenceType("geo")
                                    .setPresencePresence(null)
                                    .setPresenceLocation(null)
                                    .setText("[onDestroy MultiGeofenceService - pending intent] Any previous geofences are removed"));
                            BusProvider.getBus().post(new StandByAppEvent("geofence_destroy_remove_fences_by_intent_success", ""));
                        } else {
                            Log.e(TAG, "Error removing fences: " + task.getException().getMessage());
                            BusProvider.getBus().post(new PresenceAppLogEvent()
                                    .setPresenceResultStatus(null)
                                    .setPresenceLocationType("major")
                                    .setPresenceMode("auto")
                                    .setPresenceType("geo")
                                    .setPresencePresence(null)
                                    .setPresenceLocation(null)
                                    .setText("[onDestroy MultiGeofenceService - pending intent] Geofence error, remove fences: "+task.getException().getMessage()));
                            BusProvider.getBus().post(new StandByAppEvent("geofence_destroy_remove_fences_by_intent_error", ""));
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // A second, independent removal by request ID. Both calls are made even if the
                // first one fails, and each reports its own success or error event.
                mGeofencingClient.removeGeofences(addedGeofenceRequestIds).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            mGeofencesAdded = false;
                            Log.w(TAG, "[onDestroy MultiGeofenceService] onResult: removeGeofences reported a successful result");
                            BusProvider.getBus().post(new PresenceAppLogEvent()
                                    .setPresenceResultStatus(null)
                                    .setPresenceLocationType("major")
                                    .setPresenceMode("auto")
                                    .setPresenceType("geo")
                                    .setPresencePresence(null)
                                    .setPresenceLocation(null)
                                    .setText("[onDestroy MultiGeofenceService] Any previous geofences are removed"));
                            BusProvider.getBus().post(new StandByAppEvent("geofence_destroy_remove_all_fences_by_id_success", ""));
                        } else {
                            Log.e(TAG, "Error removing fences: " + task.getException().getMessage());
                            BusProvider.getBus().post(new PresenceAppLogEvent()
                                    .setPresenceResultStatus(null)
                                    .setPresenceLocationType("major")
                                    .setPresenceMode("auto")
                                    .setPresenceType("geo")
                                    .setPresencePresence(null)
                                    .setPresenceLocation(null)
                                    .setText("[onDestroy MultiGeofenceService] Geofence error, remove fences: "+task.getException().getMessage()));
                            BusProvider.getBus().post(new StandByAppEvent("geofence_destroy_remove_all_fences_by_id_error", ""));
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Right after this, the ID list is replaced while the removal is still in flight; the
            // list object already handed to removeGeofences is not changed by that.
            Log.w(TAG, "onDestroy: Geofences removed");

            // invalidate current state
            addedGeofenceRequestIds = new ArrayList<>();
        }

        BusProvider.getBus().unregister(this);

        /** Reset geofence module internal state **/
        GeofenceTransitionsIntentService.setLastLocationEnter(null);

        super.onDestroy();
    }

    /**
     * Binding to this service throws UnsupportedOperationException; it works only as a started
     * service.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Rebuilds the registration for one start. removeGeofences must run before
     * populateGeofenceList, because it reads addedGeofenceRequestIds from the previous run, and
     * populateGeofenceList replaces that list with the new IDs. Geofences are added only when at
     * least one was built.
     */
    private void startGeofencing(TYPE type) {
        Log.w(TAG, "startGeofencing(type: "+type+")");
        BusProvider.getBus().post(new PresenceAppLogEvent()
                .setPresenceResultStatus(null)
                .setPresenceLocationType("major")
                .setPresenceMode("auto")
                .setPresenceType("geo")
                .setPresencePresence(null)
                .setPresenceLocation(null)
                .setText("Geofence service: startGeofencing(type: "+type+")"));

        // Stored in the static field, where removeGeofenceByRequestId and onDestroy reach it
        // later.
        mGeofencingClient = LocationServices.getGeofencingClient(this);
        // The list and map are replaced, not cleared, so references handed out earlier by
        // getCurrentMonitoredLocations keep the old entries.
        mGeofenceList = new ArrayList<>();
        locationsMap = new HashMap<>();

        removeGeofences(); // first remove previously added geofences
        // Forces getGeofencePendingIntent to build a new PendingIntent whose extra carries the
        // current selectedType.
        mGeofencePendingIntent = null; // reset
        mGeofencesAdded = false;

        populateGeofenceList();

        // With an empty stored location list, removeGeofences has already run, so geofencing ends
        // up stopped rather than left on the previous set.
        if (mGeofenceList.size() > 0) {
            addGeofences(); // then add list
        } else {
            Log.w(TAG, "There are no geofences, stopping geofence init process");
            BusProvider.getBus().post(new PresenceAppLogEvent()
                    .setPresenceResultStatus(null)
                    .setPresenceLocationType("major")
                    .setPresenceMode("auto")
                    .setPresenceType("geo")
                    .setPresencePresence(null)
                    .setPresenceLocation(null)
                    .setText("Geofence service: No geofences, stopping geofence init process"));
        }
    }

    /**
     * Returns the live static map, not a copy: changes made by a caller alter this service's
     * state, and a later start replaces the map, leaving the caller with the old data.
     */
    public static HashMap<String, HashMap<String, Object>> getCurrentMonitoredLocations() {
        return locationsMap;
    }

    /**
     * Returns the monitored geofence entries whose request ID marks them as
     * 'refresh geofencing' triggers (keys starting with "refresh-trigger-").
     */
    public static HashMap<String, HashMap<String, Object>> getCurrentRefreshGeofenceTriggerLocations() {
        // The result is a new map, but its values are the same inner maps held in locationsMap.
        // populateGeofenceList inserts "refresh-trigger-1" to "refresh-trigger-3" when it trims
        // more than 95 geofences with a known fix; without such keys the result is empty.
        HashMap<String, HashMap<String, Object>> refreshLocationsMap = new HashMap<>();

        if (locationsMap == null) {
            return refreshLocationsMap;
        }

        // Only the keys are tested for the prefix; matching values are shared with locationsMap,
        // not copied.
        for (Map.Entry<String, HashMap<String, Object>> entry : locationsMap.entrySet()) {
            String locationId = entry.getKey();
            HashMap geoFenceInfoMap = entry.getValue();

            if (geoFenceInfoMap == null) {
                continue;
            }

            if (locationId.startsWith("refresh-trigger-") == false) {
                continue;
            }

            refreshLocationsMap.put(locationId, geoFenceInfoMap);

        }

        return refreshLocationsMap;
    }

    /**
     * Linear scan of locationsMap for an entry with exactly these coordinates and radius. Values
     * are compared with equals on boxed numbers, with no tolerance: 52.1 and 52.1000001 do not
     * match. Returns false for a null map or when nothing matches.
     */
    public static boolean isGivenLocationCurrentlyBeingMonitored(double latitude, double longitude, double radius) {

        if (locationsMap == null) {
            return false;
        }

        for (Map.Entry<String, HashMap<String, Object>> entry : locationsMap.entrySet()) {
            HashMap geoFenceInfoMap = entry.getValue();

            if (geoFenceInfoMap == null) {
                continue;
            }

            // All three keys must be present before get is called, because get on a missing key
            // returns null and calling equals on it would throw.
            boolean isSameGeofence = (
                geoFenceInfoMap.containsKey("lat") &&
                geoFenceInfoMap.containsKey("long") &&
                geoFenceInfoMap.containsKey("radius") &&
                geoFenceInfoMap.get("lat").equals(latitude) &&
                geoFenceInfoMap.get("long").equals(longitude) &&
                geoFenceInfoMap.get("radius").equals(radius)
            );

            if (isSameGeofence) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the live list. populateGeofenceList and onDestroy replace it with a new list rather
     * than clearing it, so a reference obtained earlier keeps the old IDs.
     */
    public static List<String> getAddedGeofenceRequestIds() {
        return addedGeofenceRequestIds;
    }

    /**
     * Builds locationsMap and mGeofenceList from the stored location identifiers. It applies
     * optional member-only filtering and the radius default, ranks entries against
     * mCurrentLocation, trims to maxNumberOfGeofences, and builds one Geofence per remaining map
     * entry. It only adds to the list and map, so startGeofencing must have created them first.
     */
    public void populateGeofenceList() {
        Log.w(TAG, "populateGeofenceList");

        // A new list rather than clear(), so the list passed to an in-flight removeGeofences call
        // keeps the previous IDs.
        addedGeofenceRequestIds = new ArrayList<>();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Same preference key that runManualGpsGeofenceCheck reads, so both work from the same
        // location list.
        String geofencesJson = preferences.getString("settings_location_identifiers", "");
        Log.w(TAG, "Geofences: "+geofencesJson);

        List<LocationIdentifier> locationIdentifiers = new ArrayList<>();
        try {
            // If readValue throws, the exception is printed and the empty list stays, so no
            // geofences are built.
            locationIdentifiers = JOM.getInstance().readValue(geofencesJson, new TypeReference<List<LocationIdentifier>>(){});
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppSettings as = new AppSettings(this);
        // With this setting on, a location takes part only if its ID appears as "id" in the stored
        // own-location list. IDs are compared as strings, so a numeric id 12 matches the location
        // ID "12".
        boolean onlyIncludeYourOwnLocations = as.getBoolSetting("app_android_geofence_own_locations_only");
        ArrayList<HashMap<String, Object>> ownLocationGeofences = new ArrayList<>();
        List<String> geofencedLocationIds = new ArrayList<>();

        if (onlyIncludeYourOwnLocations) {
            String ownLocationGeofencesJSON = preferences.getString("settings_own_location_geofences", "");
            try {
                // A parse failure leaves ownLocationGeofences empty, so with the setting on, every
                // location is then skipped.
                ownLocationGeofences = (ArrayList<HashMap<String, Object>>) JOM.getInstance().readValue(ownLocationGeofencesJSON, new TypeReference<List<HashMap<String, Object>>>(){});
            } catch (Exception e) {
                e.printStackTrace();
            }

            for (HashMap<String, Object> locationInfo : ownLocationGeofences) {
                if (locationInfo.containsKey("id")) {
                    geofencedLocationIds.add(locationInfo.get("id").toString());
                }
            }

            Log.w(TAG, "Geofence: Logged in user is member of location IDs: "+geofencedLocationIds.toString());
            BusProvider.getBus().post(new PresenceAppLogEvent()
                    .setPresenceResultStatus(null)
                    .setPresenceLocationType("major")
                    .setPresenceMode("auto")
                    .setPresenceType("geo")
                    .setPresencePresence(null)
                    .setPresenceLocation(null)
                    .setText("Geofence starting: Logged in user is member "+geofencedLocationIds.size()+" locations, geofence mechanism will only monitor geofences from those locations (can be multiple per location)"));
        }

        // -1 marks "no value yet" for the smallest and largest border distance across all
        // locations; both are only logged.
        Integer mostCloseByLocation = -1;
        Integer mostFarAwayLocation = -1;

        // A LocationIdentifier may carry several geofences, and each one becomes its own entry.
        for (LocationIdentifier identifier : locationIdentifiers) {
            String locationName = identifier.getLocationName();
            String locationId = identifier.getLocationId();
            List<GeofenceData> geoFences = identifier.getGeolocations();

            if (onlyIncludeYourOwnLocations && !geofencedLocationIds.contains(locationId)) {
                Log.w(TAG, "Skipped location "+locationName+" [ID="+locationId+"], since the user is not a member of this location.");
                continue;
            }

            // Numbering restarts at 1 for each location, giving request IDs such as "Office-1" and
            // "Office-2".
            int locationCounter = 1;
            for (GeofenceData data : geoFences) {
                double latitude = data.getLatitude();
                double longitude = data.getLongitude();
                double radius = data.getRadius();

                // A zero radius becomes 200 m. NaN is tested with isNaN because NaN == 0 and NaN
                // == NaN are both false.
                if (radius == 0 || Double.isNaN(radius)) {
                    radius = 200; // default fallback
                }

                HashMap<String, Object> item = new HashMap<>();
                // lat and long are boxed as Double here, the type that the equals checks in
                // isGivenLocationCurrentlyBeingMonitored compare against.
                item.put("lat", latitude);
                item.put("long", longitude);
                item.put("radius", radius);

                // Without a fix, no entry gets "distance_from_current_location", and that later
                // decides how an oversized list is trimmed.
                if (mCurrentLocation != null) {
                    double currLocationLat = mCurrentLocation.getLatitude();
                    double currLocationLong = mCurrentLocation.getLongitude();

                    int[] mostBasicMostCloseByItem = MultiGeofenceService.getDistanceBetweenLocations(currLocationLat, currLocationLong, latitude, longitude);
                    int mostRawlyCloseByDistance = mostBasicMostCloseByItem[0];
                    // Border distance is the centre distance minus the radius, truncated to int.
                    // Example: a centre 460 m away with radius 200 gives 260 (outside); a centre
                    // 60 m away gives -140 (140 m inside).
                    int mostCloseBySpecificRoughItemDistance = (int)(mostRawlyCloseByDistance - radius); /* Note that this is a negative value when within the geofence, e.g. -260m meaning 260m within geofence */

                    // Stored boxed as Integer; the comparator and the trimming loop cast it back
                    // to Integer.
                    item.put("distance_from_current_location", mostCloseBySpecificRoughItemDistance);

                    // The -1 test lets the first computed distance initialise each extreme.
                    if (mostCloseBySpecificRoughItemDistance < mostCloseByLocation || mostCloseByLocation == -1) {
                        mostCloseByLocation = mostCloseBySpecificRoughItemDistance;
                    }
                    if (mostCloseBySpecificRoughItemDistance > mostFarAwayLocation || mostFarAwayLocation == -1) {
                        mostFarAwayLocation = mostCloseBySpecificRoughItemDistance;
                    }
                }

                // Every geofence of a location carries that location's name and ID.
                item.put(NAME_MAPPING_LOCATION_FIELD, locationName);
                item.put(NAME_MAPPING_LOCATION_ID_FIELD, locationId);

                // Request IDs depend only on the location name and position, so two identifiers
                // with the same name produce the same IDs, and the later entry replaces the
                // earlier one in locationsMap.
                String requestId = locationName + "-" + (locationCounter++);
                locationsMap.put(requestId, item);
            }
        }


        Log.w(TAG, "All geofences ("+locationsMap.size()+"): "+locationsMap.toString());

        Log.w(TAG, "Geofence starting: Most closeby geofence distance: "+mostCloseByLocation+"m and most far away geofence distance: "+mostFarAwayLocation+"m (of ALL locations, unfiltered)");
        // Logged only when a fix produced at least one distance.
        if (mostCloseByLocation != -1 || mostFarAwayLocation != -1) {
            BusProvider.getBus().post(new PresenceAppLogEvent()
                    .setPresenceResultStatus(null)
                    .setPresenceLocationType("major")
                    .setPresenceMode("auto")
                    .setPresenceType("geo")
                    .setPresencePresence(null)
                    .setPresenceLocation(null)
                    .setText("Geofence starting: Most closeby geofence distance: "+mostCloseByLocation+"m and most far away geofence distance: "+mostFarAwayLocation+"m (of ALL locations, unfiltered)"));
        }

        // Trimming runs only above 95 entries; at 95 or fewer, every entry is kept and no refresh
        // triggers are added.
        if (locationsMap.size() > maxNumberOfGeofences) {

            // With a fix, the kept entries are the nearest ones; without one, the choice follows
            // HashMap iteration order.
            if (mCurrentLocation != null) {
                BusProvider.getBus().post(new PresenceAppLogEvent()
                        .setPresenceResultStatus(null)
                        .setPresenceLocationType("major")
                        .setPresenceMode("auto")
                        .setPresenceType("geo")
                        .setPresencePresence(null)
                        .setPresenceLocation(null)
                        .setText("Geofence starting: There are more than "+maxNumberOfGeofences+" geofence locations: limiting the total number of geofence locations ("+locationsMap.size()+") to the "+maxNumberOfGeofences+" most closeby geofence locations, based on current location: "+mCurrentLocation.getLatitude()+","+mCurrentLocation.getLongitude()+"; accuracy="+mCurrentLocation.getAccuracy()+"; speed="+mCurrentLocation.getSpeed()+"; bearing="+mCurrentLocation.getBearing()));

                /** Check which location start geofences are the closest */

                try {
                    final HashMap<String, HashMap<String, Object>> filteredMonitoredGeofenceLocations = new HashMap<>();

                    // Same -1 convention as the earlier extremes, but computed over the kept
                    // entries only. The names are only logged, and the maximum sets the refresh
                    // trigger radius.
                    int theoreticalMinClosebyDistanceToGeofenceBorder = -1;
                    int theoreticalMaxClosebyDistanceToGeofenceBorder = -1;
                    String theoreticalMinClosebyGeofenceName = null;
                    String theoreticalMaxClosebyGeofenceName = null;

                    // The entries are copied into a list because a HashMap has no order to sort.
                    List<Map.Entry<String, HashMap<String, Object>>> geofenceLocationsList = new LinkedList<Map.Entry<String, HashMap<String, Object>>>( locationsMap.entrySet());

                    // Sorts ascending by border distance, so the entries the device is deepest
                    // inside come first, e.g. -260 before -80 before 500. Entries without a
                    // distance compare equal to everything, but with a fix every location entry
                    // has one.
                    Collections.sort( geofenceLocationsList, new Comparator<Map.Entry<String, HashMap<String, Object>>>() {
                        @Override
                        public int compare(Map.Entry<String, HashMap<String, Object>> o1, Map.Entry<String, HashMap<String, Object>> o2) {
                            if (
                                o1.getValue().containsKey("distance_from_current_location") &&
                                o2.getValue().containsKey("distance_from_current_location")) {
                                try {
                                    int distanceFromOrigin1 = (Integer)o1.getValue().get("distance_from_current_location"); // e.g. -160 meaning, 160m inside geofence
                                    int distanceFromOrigin2 = (Integer)o2.getValue().get("distance_from_current_location"); // same
                                    return distanceFromOrigin1 < distanceFromOrigin2 ? -1 : distanceFromOrigin1 > distanceFromOrigin2 ? 1 : 0; // lowest is first, higest is last! (e.g. default -260 meaning, closer by geofence than -80)
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            return 0;
                        }
                    });
                    // Takes entries in sorted order until 95 are kept, then breaks before tracking
                    // the 96th. Because the list is sorted, the first kept entry is the nearest
                    // and the last kept entry is the furthest.
                    for (Map.Entry<String, HashMap<String, Object>> geofenceEntry : geofenceLocationsList) {
                        try {
                            if (filteredMonitoredGeofenceLocations.size() < maxNumberOfGeofences) {
                                filteredMonitoredGeofenceLocations.put(geofenceEntry.getKey(), geofenceEntry.getValue());
                            } else {
                                break;
                            }

                            Integer geofenceDistanceToBorder = null;
                            if (geofenceEntry.getValue().containsKey("distance_from_current_location")) {
                                geofenceDistanceToBorder = (Integer) geofenceEntry.getValue().get("distance_from_current_location");
                                if (geofenceDistanceToBorder < theoreticalMinClosebyDistanceToGeofenceBorder || theoreticalMinClosebyDistanceToGeofenceBorder == -1) {
                                    theoreticalMinClosebyDistanceToGeofenceBorder = geofenceDistanceToBorder;
                                }
                                if (geofenceDistanceToBorder > theoreticalMaxClosebyDistanceToGeofenceBorder || theoreticalMaxClosebyDistanceToGeofenceBorder == -1) {
                                    theoreticalMaxClosebyDistanceToGeofenceBorder = geofenceDistanceToBorder;
                                }
                            }
                            // The min name is set from the first kept entry only, while the max
                            // name is overwritten on every kept entry and ends at the last one.
                            if (theoreticalMinClosebyGeofenceName == null) {
                                theoreticalMinClosebyGeofenceName = geofenceEntry.getKey() + " [distance to geofence border: "+geofenceDistanceToBorder+"m]";
                            }
                            theoreticalMaxClosebyGeofenceName = geofenceEntry.getKey() + " [distance to geofence border: "+geofenceDistanceToBorder+"m]";

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    /** We have copied the most close by geofence locations (to the 'previous' filtered list), so let's override the internal list **/
                    locationsMap = filteredMonitoredGeofenceLocations;


                    BusProvider.getBus().post(new PresenceAppLogEvent()
                            .setPresenceResultStatus(null)
                            .setPresenceLocationType("major")
                            .setPresenceMode("auto")
                            .setPresenceType("geo")
                            .setPresencePresence(null)
                            .setPresenceLocation(null)
                            .setText("Geofence starting: From the total of "+locationsMap.size()+" geofence locations, we'll be monitoring most closeby location: "+theoreticalMinClosebyGeofenceName+" and furthest away location: "+theoreticalMaxClosebyGeofenceName));


                    /**
                     * Now based on the internal State individual location geofence list,
                     * find out which Radius we want for the 'shoutwide regroup and add X new geofences'
                     */

                    int suggestedRegroupGeofenceRadius = 15000; // default fallback of 15km

                    /**
                     * The refresh trigger radius follows the furthest away monitored geofence border:
                     * below 2.5km it is 2.5km, up to 60km it is that distance minus 400m,
                     * and beyond that it is capped at 60km.
                     * Two extra backup triggers are added at +3km and +6km.
                     */

                    if (theoreticalMaxClosebyDistanceToGeofenceBorder < 15000) {
                        // Worked values for the largest kept border distance M: M=1200 gives 2500,
                        // M=8000 gives 7600, M=30000 keeps the 15000 default here and becomes
                        // 29600 in the next step, and M=70000 ends at the 60000 cap.
                        if (theoreticalMaxClosebyDistanceToGeofenceBorder < 2500) {
                            suggestedRegroupGeofenceRadius = 2500;
                        } else {
                            suggestedRegroupGeofenceRadius = theoreticalMaxClosebyDistanceToGeofenceBorder - 400;
                        }
                    }

                    // Second step: a radius smaller than M is raised to M minus 400, capped at
                    // 60000. It changes the 15000 default only when M exceeds it, and for M below
                    // 15000 it reproduces the value already set above.
                    if (theoreticalMaxClosebyDistanceToGeofenceBorder > suggestedRegroupGeofenceRadius) {
                        if (theoreticalMaxClosebyDistanceToGeofenceBorder > 60000) {
                            suggestedRegroupGeofenceRadius = 60000; // cap at 60km
                        } else {
                            suggestedRegroupGeofenceRadius = theoreticalMaxClosebyDistanceToGeofenceBorder - 400;
                        }
                    }


                    Log.w(TAG, "Geofence starting: Setup geofence to trigger the restart of geofencing with radius: "+suggestedRegroupGeofenceRadius+"m");
                    BusProvider.getBus().post(new PresenceAppLogEvent()
                            .setPresenceResultStatus(null)
                            .setPresenceLocationType("major")
                            .setPresenceMode("auto")
                            .setPresenceType("geo")
                            .setPresencePresence(null)
                            .setPresenceLocation(null)
                            .setText("Geofence starting: Setup geofence to trigger the restart of geofencing with radius: "+suggestedRegroupGeofenceRadius+"m (based on min: "+theoreticalMinClosebyDistanceToGeofenceBorder+"m and max: "+theoreticalMaxClosebyDistanceToGeofenceBorder+"m) + 2 extra ones as backup at +3km and +6km radius"));

                    /** Create regrouping geolocation items and store them additionally to the internal location map **/

                    HashMap<String, Object> refreshGeofenceLocationItem = new HashMap<>();
                    // All three triggers are centred on the fix used for ranking. Their radius is
                    // stored as Integer, unlike the Double radii of location entries; the builder
                    // loop reads every radius through toString, so both forms parse. With R=7600
                    // the triggers get 7600, 10600 and 13600 m.
                    refreshGeofenceLocationItem.put("lat", mCurrentLocation.getLatitude());
                    refreshGeofenceLocationItem.put("long", mCurrentLocation.getLongitude());
                    refreshGeofenceLocationItem.put("radius", suggestedRegroupGeofenceRadius);
                    refreshGeofenceLocationItem.put(NAME_MAPPING_LOCATION_FIELD, "GEOFENCE-REFRESH-TRIGGER-1-NAME");
                    refreshGeofenceLocationItem.put(NAME_MAPPING_LOCATION_ID_FIELD, "GEOFENCE-REFRESH-TRIGGER-1-ID");
                    // These are the keys that getCurrentRefreshGeofenceTriggerLocations filters
                    // on; they are added after trimming, bringing the map to 98 entries.
                    locationsMap.put("refresh-trigger-1", refreshGeofenceLocationItem);

                    HashMap<String, Object> refreshGeofenceLocationItem2 = new HashMap<>();
                    refreshGeofenceLocationItem2.put("lat", mCurrentLocation.getLatitude());
                    refreshGeofenceLocationItem2.put("long", mCurrentLocation.getLongitude());
                    refreshGeofenceLocationItem2.put("radius", suggestedRegroupGeofenceRadius + 3000);
                    refreshGeofenceLocationItem2.put(NAME_MAPPING_LOCATION_FIELD, "GEOFENCE-REFRESH-TRIGGER-2-NAME");
                    refreshGeofenceLocationItem2.put(NAME_MAPPING_LOCATION_ID_FIELD, "GEOFENCE-REFRESH-TRIGGER-2-ID");
                    locationsMap.put("refresh-trigger-2", refreshGeofenceLocationItem2);

                    HashMap<String, Object> refreshGeofenceLocationItem3 = new HashMap<>();
                    refreshGeofenceLocationItem3.put("lat", mCurrentLocation.getLatitude());
                    refreshGeofenceLocationItem3.put("long", mCurrentLocation.getLongitude());
                    refreshGeofenceLocationItem3.put("radius", suggestedRegroupGeofenceRadius + 6000);
                    refreshGeofenceLocationItem3.put(NAME_MAPPING_LOCATION_FIELD, "GEOFENCE-REFRESH-TRIGGER-3-NAME");
                    refreshGeofenceLocationItem3.put(NAME_MAPPING_LOCATION_ID_FIELD, "GEOFENCE-REFRESH-TRIGGER-3-ID");
                    locationsMap.put("refresh-trigger-3", refreshGeofenceLocationItem3);

                    BusProvider.getBus().post(new PresenceAppLogEvent()
                            .setPresenceResultStatus(null)
                            .setPresenceLocationType("major")
                            .setPresenceMode("auto")
                            .setPresenceType("geo")
                            .setPresencePresence(null)
                            .setPresenceLocation(null)
                            .setText("Geofence starting: Continuing with "+locationsMap.size()+" geofence locations based on current location: "+mCurrentLocation.getLatitude()+","+mCurrentLocation.getLongitude()+"; accuracy="+mCurrentLocation.getAccuracy()+"; speed="+mCurrentLocation.getSpeed()+"; bearing="+mCurrentLocation.getBearing()));

                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                BusProvider.getBus().post(new PresenceAppLogEvent()
                        .setPresenceResultStatus(null)
                        .setPresenceLocationType("major")
                        .setPresenceMode("auto")
                        .setPresenceType("geo")
                        .setPresencePresence(null)
                        .setPresenceLocation(null)
                        .setText("Geofence starting: There are more than "+maxNumberOfGeofences+" geofence locations and the current location is unknown: limiting the total number of geofence locations ("+locationsMap.size()+") to the first (random) "+maxNumberOfGeofences+" geofence locations"));

                try {
                    // HashMap iteration order is unspecified, so which 95 entries survive cannot
                    // be predicted, and no refresh triggers are added on this path.
                    final HashMap<String, HashMap<String, Object>> filteredMonitoredGeofenceLocations = new HashMap<>();
                    for (Map.Entry<String, HashMap<String, Object>> geofenceEntry : locationsMap.entrySet()) {
                        if (filteredMonitoredGeofenceLocations.size() < maxNumberOfGeofences) {
                            filteredMonitoredGeofenceLocations.put(geofenceEntry.getKey(), geofenceEntry.getValue());
                        }
                        // This stops after maxNumberOfGeofences entries.
                        if (filteredMonitoredGeofenceLocations.size() >= maxNumberOfGeofences) {
                            break;
                        }
                    }
                    locationsMap = filteredMonitoredGeofenceLocations;
                    BusProvider.getBus().post(new PresenceAppLogEvent()
                            .setPresenceResultStatus(null)
                            .setPresenceLocationType("major")
                            .setPresenceMode("auto")
                            .setPresenceType("geo")
                            .setPresencePresence(null)
                            .setPresenceLocation(null)
                            .setText("Geofence starting: Continuing with "+locationsMap.size()+" geofence locations"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        // Builds one Geofence per entry left in locationsMap, refresh triggers included. Each ID
        // is recorded in addedGeofenceRequestIds in the same loop, so a later removal covers every
        // ID built here.
        for (Map.Entry<String, HashMap<String, Object>> me : locationsMap.entrySet()) {
            String requestId = me.getKey();
            HashMap<String, Object> data = me.getValue();

            Log.w(TAG, "Adding geofence: "+requestId);

            addedGeofenceRequestIds.add(requestId);

            Geofence.Builder builder;

            // Coordinates and radius go through toString and valueOf because entries box them as
            // Double or Integer. The expiration 5*24*60*60*1000 = 432000000 ms still fits in an
            // int; after it, the system drops the geofence unless a new start registers it again.
            builder = new Geofence.Builder()
                    .setRequestId(requestId)
                    .setCircularRegion(
                            Double.valueOf(data.get("lat").toString()),
                            Double.valueOf(data.get("long").toString()),
                            Float.valueOf(data.get("radius").toString())
                    )
                    .setExpirationDuration(5 * 24 * 60 * 60 * 1000) // 5 days in ms
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_DWELL)
                    .setLoiteringDelay(240000); // 4 minutes

            // Support for API 29 and above
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                builder.setNotificationResponsiveness(30000); // 30 seconds
            }

            Geofence geofence = builder.build();

            mGeofenceList.add(geofence);
        }

    }

    /**
     * Registers mGeofenceList in one request, routed to GeofenceTransitionsIntentService through
     * the cached PendingIntent. It expects startGeofencing to have set mGeofencingClient and
     * checked that the list is not empty. Whether the add succeeds or fails, the listener
     * afterwards runs the manual inside check when a fix is known.
     */
    public void addGeofences() {
        Log.w(TAG, "addGeofences");

        try {
            // An exception thrown while building the request or calling the client is printed and
            // ignored. No listener is attached in that case, so no manual check runs either.
            mGeofencingClient.addGeofences(getGeofencingRequest(), getGeofencePendingIntent()).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        mGeofencesAdded = true;
                        Log.w(TAG, "onResult: addGeofences reported a successful result");
                        BusProvider.getBus().post(new PresenceAppLogEvent()
                                .setPresenceResultStatus(null)
                                .setPresenceLocationType("major")
                                .setPresenceMode("auto")
                                .setPresenceType("geo")
                                .setPresencePresence(null)
                                .setPresenceLocation(null)
                                .setText("Geofence: Successfully added geofences (" + MultiGeofenceService.mGeofenceList.size() + "x)"));
                        BusProvider.getBus().post(new StandByAppEvent("geofence_service_add_geofences_success", MultiGeofenceService.mGeofenceList.size() + "x"));

                        // Clears any warning left from a failed earlier attempt or from missing
                        // permission.
                        GeofenceTransitionsIntentService.cancelWarningNotification(getApplicationContext());

                    } else {
                        Log.e(TAG, "Error adding fences: " + task.getException().getMessage());

                        /** Warn the user that geofencing is not running **/
                        GeofenceTransitionsIntentService.sendWarningNotificationAboutStoppedGeofencing(getApplicationContext());

                        /**
                         * Fallback check for all other errors, to make sure we have the
                         * accurate location service enabled
                         */
                        LocationAccuracyCheck.checkLocationAccuracy(getApplicationContext());

                        String errorMsg = "";
                        try {
                            // The status code is read from the ApiException. If the exception
                            // is of another type, errorMsg stays empty.
                            errorMsg = getGeofenceErrorString(((ApiException) task.getException()).getStatusCode());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        BusProvider.getBus().post(new PresenceAppLogEvent()
                                .setPresenceResultStatus(null)
                                .setPresenceLocationType("major")
                                .setPresenceMode("auto")
                                .setPresenceType("geo")
                                .setPresencePresence(null)
                                .setPresenceLocation(null)
                                .setText("Geofence error while adding fences: "+task.getException().getMessage()+" / "+errorMsg));

                        // Every failed add sends the raw task exception to Crashlytics, besides
                        // the log and bus events.
                        FirebaseCrashlytics.getInstance().recordException(task.getException());

                        BusProvider.getBus().post(new StandByAppEvent("geofence_service_add_geofences_error", "Error msg: "+task.getException().getMessage()+" / "+errorMsg));
                    }

                    // Reads mCurrentLocation at completion time; it is null only when no fix has
                    // reached this instance.
                    Location loc = mCurrentLocation;

                    // Two separate null tests on loc: this one posts the abort events, and the one
                    // below chooses between the manual check and its skip message.
                    if (loc == null) {
                        BusProvider.getBus().post(new PresenceAppLogEvent()
                                .setPresenceResultStatus(null)
                                .setPresenceLocationType("major")
                                .setPresenceMode("auto")
                                .setPresenceType("geo")
                                .setPresencePresence(null)
                                .setPresenceLocation(null)
                                .setText("Error: COULD NOT PROPERLY START GEOFENCING. DID NOT GET AN INITIAL LOCATION. IF THERE ARE 95+ GEOFENCES, THEY MIGHT NOT ALL BE MONITORED RIGHT NOW TRY AGAIN LATER."));
                        BusProvider.getBus().post(new StandByAppEvent("geofence_service_abort_start", "Reason: No initial location"));
                    }

                    if (loc != null) {
                        /** We got an initial location fix **/

                        BusProvider.getBus().post(new PresenceAppLogEvent()
                                .setPresenceResultStatus(null)
                                .setPresenceLocationType("major")
                                .setPresenceMode("auto")
                                .setPresenceType("geo")
                                .setPresencePresence(null)
                                .setPresenceLocation(null)
                                .setText("Got current last known high accuracy location: " + loc.getProvider().toString() + " geolocation: "+loc.getLatitude()+","+loc.getLongitude()+"; accuracy="+loc.getAccuracy()+"; speed="+loc.getSpeed()+"; bearing="+loc.getBearing()));

                        // The check reads the full stored location list again, so it can match a
                        // location that was trimmed from the registered geofences.
                        runManualGpsGeofenceCheck(loc);
                    } else {
                        BusProvider.getBus().post(new PresenceAppLogEvent()
                                .setPresenceResultStatus(null)
                                .setPresenceLocationType("major")
                                .setPresenceMode("auto")
                                .setPresenceType("geo")
                                .setPresencePresence(null)
                                .setPresenceLocation(null)
                                .setText("Not running the manual GPS check since we dont have an initial location to check."));
                    }


                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides from one fix whether the device is inside any stored geofence and, if so, posts a
     * presence for the location whose matching centre is nearest. It parses the stored identifiers
     * itself, ignoring the member-only setting and the 95 cap, and applies the same 200 m radius
     * default as populateGeofenceList.
     */
    private void runManualGpsGeofenceCheck(Location loc) {
        if (loc == null) {
            return;
        }

        double latitude = loc.getLatitude();
        double longitude = loc.getLongitude();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String geofencesJson = preferences.getString("settings_location_identifiers", "");
        Log.w(TAG, "Geofences: "+geofencesJson);

        List<LocationIdentifier> locationIdentifiers = new ArrayList<>();
        try {
            locationIdentifiers = JOM.getInstance().readValue(geofencesJson, new TypeReference<List<LocationIdentifier>>(){});
        } catch (Exception e) {
            e.printStackTrace();
        }

        LocationIdentifier candidate = null;
        float candidateDistance = -1;

        // If parsing failed, the list is empty, the loop does nothing and the method ends with the
        // no-geofence message.
        for (LocationIdentifier identifier : locationIdentifiers) {
            String locationName = identifier.getLocationName();
            List<GeofenceData> geoFences = identifier.getGeolocations();

            for (GeofenceData data : geoFences) {
                double geofenceLatitude = data.getLatitude();
                double geofenceLongitude = data.getLongitude();
                double geofenceRadius = data.getRadius();

                if (geofenceRadius == 0 || Double.isNaN(geofenceRadius)) {
                    geofenceRadius = 200; // default fallback
                }

                int[] distanceAndBearing = getDistanceBetweenLocations(latitude, longitude, geofenceLatitude, geofenceLongitude);
                final int actualDistance = distanceAndBearing[0];
                // Inside means a centre distance up to and including the radius: a point 200 m
                // from the centre of a 200 m fence counts.
                boolean isLocationPresentInFence = (actualDistance <= geofenceRadius);

                if (isLocationPresentInFence) {

                    // If there were more geofences matches (they can overlap each other),
                    // then give priority to the least far away one.
                    boolean weFoundCandidate = false;
                    // candidateDistance -1 means no match yet; distances are never negative, so
                    // this marker cannot clash with a real value. The strict less-than keeps the
                    // first match on ties: with matches at 150 m and 80 m the 80 m one wins, while
                    // two at 150 m keep the one listed first.
                    if (candidateDistance != -1) {
                        if (actualDistance < candidateDistance) {
                            weFoundCandidate = true;
                        }
                    } else {
                        weFoundCandidate = true;
                    }

                    if (weFoundCandidate) {
                        candidateDistance = actualDistance;
                        candidate = identifier;
                    } else {
                        // candidate is non-null here, since this branch is reached only after a
                        // match has been recorded.
                        Log.w(TAG, "Detected inside geofence for location "+locationName+", but ignoring it, since its further away than another one we are also inside of: "+candidate.getLocationName());
                    }
                }

            }
        }

        // A null candidate means no stored geofence contains the fix.
        if (candidate != null) {
            /** Present within a geofence **/

            Log.w(TAG, "Updating presence to location " + candidate.getLocationName() + " based on a manual location fix.");

            BusProvider.getBus().post(new PresenceAppLogEvent()
                    .setPresenceResultStatus(null)
                    .setPresenceLocationType("major")
                    .setPresenceMode("auto")
                    .setPresenceType("geo")
                    .setText("[Start] Manual location fix found that user is present within a geofence. Location '" + candidate.getLocationName() + "' [ID=" + candidate.getLocationId() + "] will be send to the backend!"));

            // filter for previous enter for the 'same' location
            if (GeofenceTransitionsIntentService.getLastLocationEnter() != null && GeofenceTransitionsIntentService.getLastLocationEnter().equals(candidate.getLocationName())) {
                // Compares by location name, not ID: a name equal to the last entered location
                // suppresses the presence update. onCreate, onStartCommand and onDestroy reset
                // that value to null, so right after a start it matches only if something set it
                // in the meantime.
                BusProvider.getBus().post(new PresenceAppLogEvent()
                        .setPresenceResultStatus(null)
                        .setPresenceLocationType("major")
                        .setPresenceMode("auto")
                        .setPresenceType("geo - initial check")
                        .setText("Geofence movement [INITIAL CHECK - ENTER] detected. Going to ignore initially detected location '"+ candidate.getLocationName() +"' [ID=" + candidate.getLocationId() + "], because the Geofence service itself is already aware of that location being the last one this device entered: "+GeofenceTransitionsIntentService.getLastLocationEnter()+"."));
                // Returns before the presence event is posted and before the last entered location
                // is changed.
                return;
            }

            // Set before posting the presence, so a second manual check for the same location
            // returns at the name comparison above.
            GeofenceTransitionsIntentService.setLastLocationEnter(candidate.getLocationName());

            // request the presence update
            BusProvider.getBus().post(
                    new SetUserPresenceEvent()
                            .setTransitionType(SetUserPresenceEvent.TYPE.GEO)
                            .setPresence(true)
                            .setLocationName(candidate.getLocationName())
                            .setLocationId(candidate.getLocationId())
                            .setDoWarnAboutFailedUpdate(true)
            );

            BusProvider.getBus().post(new PresenceAppLogEvent()
                    .setPresenceResultStatus(null)
                    .setPresenceLocationType("major")
                    .setPresenceMode("auto")
                    .setPresenceType("geo - initial check")
                    .setPresencePresence(true)
                    .setPresenceLocation(candidate.getLocationName())
                    .setPresenceLocationId(candidate.getLocationId())
                    .setText("Geofence movement [INITIAL CHECK - ENTER] detected based on "+loc.getProvider()+" geolocation: "+loc.getLatitude()+","+loc.getLongitude()+"; accuracy="+loc.getAccuracy()+"; speed="+loc.getSpeed()+"; bearing="+loc.getBearing()));

        } else {

            // No match: nothing is posted for the backend, and the last entered location stays as
            // it was.
            Log.w(TAG, "Manual location fix didn't find any geofence where the user is currently present in.");

            BusProvider.getBus().post(new PresenceAppLogEvent()
                    .setPresenceResultStatus(null)
                    .setPresenceLocationType("major")
                    .setPresenceMode("auto")
                    .setPresenceType("geo")
                    .setText("[Start] Manual location fix didn't find any geofence where the user is currently in. Not updating backend."));

        }
    }

    /**
     * Wraps Location.distanceBetween and rounds each value to a whole number, e.g. 459.6 m becomes
     * 460. Index 0 is the distance in metres, and index 1 is taken from results[2] of that call.
     * Callers in this class read index 0 only.
     */
    public static int[] getDistanceBetweenLocations(double startLatitude, double  startLongitude, double endLatitude, double endLongitude) {

        // With three slots, distanceBetween writes the distance to slot 0 and bearings to slots 1
        // and 2.
        float[] distances = new float[3];
        Location.distanceBetween(
                startLatitude,
                startLongitude,
                endLatitude,
                endLongitude,
                distances);

        int roundedDistance = Math.round(distances[0]);
        int roundedInitialBearing = Math.round(distances[2]);

        return new int[]{ roundedDistance, roundedInitialBearing };
    }

    /**
     * Unregisters the IDs recorded by the previous populateGeofenceList run. It returns without
     * calling the client when no client exists yet or no IDs are recorded, as on the first start
     * in a process. The removal is asynchronous and does not clear addedGeofenceRequestIds;
     * populateGeofenceList replaces that list afterwards.
     */
    public void removeGeofences() {
        Log.w(TAG, "removeGeofences");

        if (mGeofencingClient == null) {
            Log.w(TAG, "removeGeofences() triggered, but mGeofencingClient is not even setup (yet)");
            return;
        }

        if (addedGeofenceRequestIds == null || addedGeofenceRequestIds.size() == 0) {
            Log.w(TAG, "removeGeofences() triggered, but nothing in memory to remove (yet)");
            return;
        }

        try {
            // Exceptions thrown synchronously are printed and ignored; failures reported through
            // the task only post error events.
            mGeofencingClient.removeGeofences(addedGeofenceRequestIds).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        mGeofencesAdded = false;
                        Log.w(TAG, "onResult: removeGeofences reported a successful result");
                        BusProvider.getBus().post(new PresenceAppLogEvent()
                                .setPresenceResultStatus(null)
                                .setPresenceLocationType("major")
                                .setPresenceMode("auto")
                                .setPresenceType("geo")
                                .setPresencePresence(null)
                                .setPresenceLocation(null)
                                .setText("Any previous geofences are removed"));
                        BusProvider.getBus().post(new StandByAppEvent("geofence_remove_all_fences_by_id_success", ""));
                    } else {
                        Log.e(TAG, "Error removing fences: " + task.getException().getMessage());
                        BusProvider.getBus().post(new PresenceAppLogEvent()
                                .setPresenceResultStatus(null)
                                .setPresenceLocationType("major")
                                .setPresenceMode("auto")
                                .setPresenceType("geo")
                                .setPresencePresence(null)
                                .setPresenceLocation(null)
                                .setText("[removeGeofences] Geofence error, remove fences: " + task.getException().getMessage()));
                        BusProvider.getBus().post(new StandByAppEvent("geofence_remove_all_fences_by_id_error", ""));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Being static, it works without a service instance, but it depends on the client left by an
     * earlier startGeofencing and only logs when that is null. The ID leaves
     * addedGeofenceRequestIds only after the client confirms the removal, and locationsMap keeps
     * its entry.
     */
    public static void removeGeofenceByRequestId(final String requestId) {
        Log.w(TAG, "removeGeofenceByRequestId: "+requestId);

        if (mGeofencingClient == null) {
            Log.w(TAG, "Cannot start removeGeofenceByRequestId, mGeofencingClient is null");
            BusProvider.getBus().post(new PresenceAppLogEvent()
                    .setPresenceResultStatus(null)
                    .setPresenceLocationType("major")
                    .setPresenceMode("auto")
                    .setPresenceType("geo")
                    .setPresencePresence(null)
                    .setPresenceLocation(null)
                    .setText("Cannot start removeGeofenceByRequestId [ID="+requestId+"], mGeofencingClient is null"));
            return;
        }

        try {

            // The client removes by a list of IDs, so the single ID is wrapped in one.
            ArrayList<String> list = new ArrayList<>();
            list.add(requestId);

            mGeofencingClient.removeGeofences(list).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        Log.w(TAG, "onResult: removeGeofenceByRequestId reported a successful result");
                        // Removes by value from whichever list is current when the task completes;
                        // if a start replaced the list in the meantime, the new list is searched
                        // instead.
                        addedGeofenceRequestIds.remove(requestId); // remove from internal state
                        BusProvider.getBus().post(new PresenceAppLogEvent()
                                .setPresenceResultStatus(null)
                                .setPresenceLocationType("major")
                                .setPresenceMode("auto")
                                .setPresenceType("geo")
                                .setPresencePresence(null)
                                .setPresenceLocation(null)
                                .setText("Geofence with request ID "+requestId+" is removed"));
                        BusProvider.getBus().post(new StandByAppEvent("geofence_remove_fence_by_id_success", ""));
                    } else {
                        Log.e(TAG, "Error removing geofence by ID ["+requestId+"]: " + task.getException().getMessage());
                        BusProvider.getBus().post(new PresenceAppLogEvent()
                                .setPresenceResultStatus(null)
                                .setPresenceLocationType("major")
                                .setPresenceMode("auto")
                                .setPresenceType("geo")
                                .setPresencePresence(null)
                                .setPresenceLocation(null)
                                .setText("Geofence error, remove geofence by ID ["+requestId+"] failed: "+task.getException().getMessage()));
                        BusProvider.getBus().post(new StandByAppEvent("geofence_remove_fence_by_id_error", ""));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts every geofence in mGeofenceList into one request. ENTER, DWELL and EXIT initial
     * triggers are all set, so transitions that already hold when the geofences are added are
     * reported too. build() rejects an empty list, which is why startGeofencing calls addGeofences
     * only when geofences exist.
     */
    private GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

        builder.setInitialTrigger(
                GeofencingRequest.INITIAL_TRIGGER_ENTER |
                        GeofencingRequest.INITIAL_TRIGGER_DWELL |
                        GeofencingRequest.INITIAL_TRIGGER_EXIT
        );

        builder.addGeofences(mGeofenceList);
        return builder.build();
    }

    /**
     * Lazily builds and caches the PendingIntent that delivers transitions to
     * GeofenceTransitionsIntentService, with the type name as a String extra, e.g. "PRESENCE".
     * Request code 0 with FLAG_UPDATE_CURRENT means a rebuilt intent for the same service reuses
     * the system's existing PendingIntent and replaces its extras.
     */
    private PendingIntent getGeofencePendingIntent() {
        // Add and removal both go through this cache, so while it holds a value they refer to the
        // same PendingIntent object.
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }

        Intent intent = new Intent(this, GeofenceTransitionsIntentService.class);
        if (selectedType != null) {
            intent.putExtra(TYPE_EXTRA, selectedType.toString());
        } else {
            intent.putExtra(TYPE_EXTRA, DEFAULT_TYPE.toString());
        }

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;

        return mGeofencePendingIntent = PendingIntent.getService(this, 0, intent, flags);
    }

    /**
     * Turns a status code from a failed geofencing task into text. The three handled codes return
     * GEO_ERROR names; for example, GEOFENCE_TOO_MANY_GEOFENCES gives "TO_MANY_GEO_FENCES".
     */
    public static String getGeofenceErrorString(int errorCode) {
        String errorStr = "";

        // Other codes use the library's own text, or UNKNOWN when that is null.
        switch (errorCode) {
            case GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE:
                errorStr = GEO_ERROR.NOT_AVAILABLE.toString();
                break;
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_PENDING_INTENTS:
                errorStr = GEO_ERROR.TO_MANY_PENDING_INTENTS.toString();
                break;
            case GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES:
                errorStr = GEO_ERROR.TO_MANY_GEO_FENCES.toString();
                break;
            default:
                errorStr = GeofenceStatusCodes.getStatusCodeString(errorCode);
                if (errorStr == null) {
                    errorStr = GEO_ERROR.UNKNOWN.toString();
                }
        }

        return errorStr;
    }
}
