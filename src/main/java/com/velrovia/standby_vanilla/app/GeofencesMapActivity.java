/*
 * Draws every geofence from the stored location identifiers on a Google map, filling each circle
 * green when the user's last known position lies inside its radius and red otherwise. onResume
 * checks location permission and, once it is granted there or in onRequestPermissionsResult, calls
 * setUpMapIfNeeded, which requests the map once. When the map is ready, setUpMap looks up the user
 * position (fused provider first, LocationManager as fallback) and passes it to setupMapGeofences.
 * That method reads the geofences from default SharedPreferences, optionally keeps only the user's
 * own locations, draws markers and circles, overlays dashed circles for MultiGeofenceService's
 * pending trigger locations, and fits the camera. The mMap and mMapRequested fields keep the map
 * from being requested twice.
 */
package com.velrovia.standby_vanilla.app;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.backend_entities.GeofenceData;
import com.velrovia.standby_vanilla.backend_entities.LocationIdentifier;
import com.velrovia.standby_vanilla.events.RequestSSIDPresenceCheckEvent;
import com.velrovia.standby_vanilla.events.RestartGeofenceServiceEvent;
import com.velrovia.standby_vanilla.jackson.JOM;
import com.velrovia.standby_vanilla.service.MultiGeofenceService;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.CheckPermissions;
import com.velrovia.standby_vanilla.util.RequestPermissions;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GeofencesMapActivity extends AppCompatActivity {

    private static final String TAG = GeofencesMapActivity.class.getCanonicalName().toString();

    private GoogleMap mMap;

    /**
     * Set before getMapAsync is called and never cleared, so a second onResume or a permission
     * grant that comes before onMapReady does not start another map request.
     */
    private boolean mMapRequested;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.geofence_map_activity);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume; while permission is missing only the request is made, and the map
        // is set up later from onRequestPermissionsResult once it is granted.
        if(!CheckPermissions.checkLocationPermissions(this)) {
            RequestPermissions.requestLocationPermission(this);
        }
        else{
            setUpMapIfNeeded();
        }

    }

    /**
     * Clears the menu each time it is prepared, so the action bar shows no option items.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        getMenuInflater();
        menu.clear();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Arrays are empty when the request was interrupted
        if (permissions.length > 0 && grantResults.length > 0
                && (permissions[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION) || permissions[0].equals(Manifest.permission.ACCESS_BACKGROUND_LOCATION))) {

            // Only the first result is checked, matching the permissions[0] test above; a denial
            // leaves the map unset.
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                // The empty default matches neither "geo" nor "wifi", so with no saved setting
                // only the map refresh below runs.
                String selectedPresenceDetectionSetting = sharedPreferences.getString(this.getResources().getString(R.string.setting_presence_detection_major_key), "");

                // Refresh presence detection when the setting is geofencing or wifi
                if (selectedPresenceDetectionSetting.equalsIgnoreCase("geo") || selectedPresenceDetectionSetting.equalsIgnoreCase("wifi")) {
                    if (selectedPresenceDetectionSetting.equalsIgnoreCase("geo")) {
                        // Restart the service if the service is still running
                        if(StandByService.presenceGeofenceService != null) {
                            // Posted only while StandByService still holds a geofence service; the
                            // string passed identifies this screen as the origin of the restart.
                            BusProvider.getBus().post(new RestartGeofenceServiceEvent("geofencesmap-permissionsresult"));
                        }
                    } else if (selectedPresenceDetectionSetting.equalsIgnoreCase("wifi")) {
                        // Request a wifi SSID presence check
                        BusProvider.getBus().post(new RequestSSIDPresenceCheckEvent());
                    }
                }

                // Refresh the map, if permission is now granted
                setUpMapIfNeeded();
            }
        }
    }

    /**
     * setUpMapIfNeeded()
     * Requests the map asynchronously if it has not been instantiated yet ({@link #mMap} is null).
     * Once the map is ready, {@link #setUpMap()} is called.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null && !mMapRequested) {
            mMapRequested = true;

            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    // Map setup is chained here because the map object only exists after this
                    // callback, which is also why setUpMap may assume mMap is non-null.
                    mMap = googleMap;
                    setUpMap();
                }
            });
        }
    }

    /**
     * This should only be called when we are sure that {@link #mMap} is not null.
     * Determines the user location and then draws the geofences on the map.
     */
    private void setUpMap() {
        // Reached only after a permission check passed in onResume or a grant arrived in
        // onRequestPermissionsResult, since showing the my-location layer needs location
        // permission.
        mMap.setMyLocationEnabled(true);

        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getApplicationContext());
        final LocationManager service = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // getLastLocation can succeed with a null location when no fix is cached. In that case
        // LocationManager's last known location is tried. If both give nothing, setupMapGeofences
        // is called without a user location.
        fusedLocationProviderClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                // Stays null when no position is known, and setupMapGeofences then draws every
                // circle red and leaves the user out of the camera bounds.
                LatLng userLocation = null;
                if(location != null) {
                    userLocation = new LatLng(location.getLatitude(), location.getLongitude());
                    setupMapGeofences(userLocation);
                } else {
                    try {
                        Criteria criteria = new Criteria();
                        String provider = service.getBestProvider(criteria, false);
                        Location locationFallback = service.getLastKnownLocation(provider);

                        // A null provider result makes getLastKnownLocation's return value null,
                        // so this line throws NullPointerException; it is caught below and
                        // userLocation stays null.
                        userLocation = new LatLng(locationFallback.getLatitude(), locationFallback.getLongitude());
                    } catch (SecurityException se){
                        se.printStackTrace();
                    } catch (NullPointerException npe){
                        npe.printStackTrace();
                    }

                    // Called in the fallback branch too, so geofences are still drawn when no user
                    // position could be found.
                    setupMapGeofences(userLocation);
                }

            }
        });
    }

    private void setupMapGeofences(LatLng userLocation){

        // Collects the user position and the edges of monitored geofences; unmonitored geofences
        // and pending trigger circles are not added, so they do not affect the camera.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // Include the user location in the camera bounds
        if(userLocation != null) {
            builder.include(userLocation);
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        // Expected to hold a JSON list of LocationIdentifier objects; if parsing fails the
        // exception is logged and the empty list is kept, so no geofences are drawn.
        String locationIdentifierArrayString = settings.getString("settings_location_identifiers", "");
        List<LocationIdentifier> locationIdentifiers = new ArrayList<>();

        try {
            locationIdentifiers = JOM.getInstance().readValue(locationIdentifierArrayString, new TypeReference<List<LocationIdentifier>>() {});
        } catch (Exception e){
            e.printStackTrace();
        }

        // Check if only geofences should be handled for the users own locations
        AppSettings appSettings = new AppSettings(GeofencesMapActivity.this);
        boolean ownLocationsGeofencesOnly = appSettings.getBoolSetting("app_android_geofence_own_locations_only");

        // Get the location the user is member of
        // and add them to the geofence
        ArrayList<HashMap<String,Object>> ownLocations = new ArrayList<>();
        List<String> ownLocationIds = new ArrayList<>();

        if(ownLocationsGeofencesOnly){
            String ownLocationsString = settings.getString("settings_own_location_geofences", "");

            try {
                ownLocations = (ArrayList<HashMap<String, Object>>) JOM.getInstance().readValue(ownLocationsString, new TypeReference<List<HashMap<String, Object>>>() {});
            } catch (Exception e){
                e.printStackTrace();
            }

            // Entries without an "id" key are ignored, and ids are compared as strings through
            // toString, so a numeric id 12 matches the identifier "12".
            for(HashMap<String, Object> location: ownLocations){
                if(location.containsKey("id")){
                    ownLocationIds.add(location.get("id").toString());
                }
            }

            Log.w(TAG, "Geofence: Logged in user is member of location IDs: " + ownLocationIds.toString());
        }

        for(LocationIdentifier id: locationIdentifiers) {

            String name = id.getLocationName();
            String locationId = id.getLocationId();

            List<GeofenceData> locationGeofences = id.getGeolocations();

            // With the filter on, a location the user is not a member of is skipped entirely,
            // including all of its geofences.
            if(ownLocationsGeofencesOnly && !ownLocationIds.contains(locationId)){
                Log.w(TAG, "Skipped location " + name + " [ID=" + locationId + "], since the user is not a member of this location.");
                continue;
            }

            for (GeofenceData locationGeofence : locationGeofences) {

                double lat = locationGeofence.getLatitude();
                double lng = locationGeofence.getLongitude();

                double radius = locationGeofence.getRadius();
                // A missing (zero) or NaN radius falls back to 200 m, and that value is used for
                // the inside test, the circle, the camera bounds and the snippet text.
                if (radius == 0 || Double.isNaN(radius)) {
                    radius = 200D;
                }

                LatLng locationPoint = new LatLng(lat, lng);

                int color;

                // The distance is rounded to whole meters before comparing, so a user 149.6 m away
                // counts as 150 m and is inside a 150 m geofence.
                if(userLocation != null && getDistanceBetweenLocations(userLocation, locationPoint)[0] <= radius){
                    // GEOFENCE user is in circle, green
                    color = 0xFF00FF00;
                } else {
                    // GEOFENCE - user is NOT in circle, red
                    color = 0xFFFF0000;
                }

                int fillAlpha = 30;
                int strokeColor = 0xFF000000;
                int strokeWeight = 4;
                // Geofences being monitored by MultiGeofenceService get a black 4 px outline and
                // are fitted into the camera; the others are drawn faint with a thin gray outline
                // and ignored for framing.
                if(MultiGeofenceService.isGivenLocationCurrentlyBeingMonitored(lat, lng, radius)){
                    builder.include(locationPoint);

                    // The points at bearings 0, 90, 180 and 270 degrees are the circle's north,
                    // east, south and west edges, so a 200 m geofence adds points 200 m away in
                    // each direction and the whole circle fits in view.
                    builder.include(SphericalUtil.computeOffset(locationPoint, radius, 0));
                    builder.include(SphericalUtil.computeOffset(locationPoint, radius, 90));
                    builder.include(SphericalUtil.computeOffset(locationPoint, radius, 180));
                    builder.include(SphericalUtil.computeOffset(locationPoint, radius, 270)).build();
                } else {
                    fillAlpha = 20;
                    strokeColor = Color.GRAY;
                    strokeWeight = 1;
                }

                // Add marker to map
                mMap.addMarker(new MarkerOptions()
                        .position(locationPoint)
                        .draggable(false)
                        .title(name)
                        .snippet(getResources().getString(R.string.geofence_radius) + ": " + radius + "m - " + lat + ", " + lng));

                // The fill keeps the red or green of color but uses fillAlpha, so a monitored
                // geofence the user is inside gets argb(30, 0, 255, 0).
                CircleOptions circleOptions = new CircleOptions()
                        .center(locationPoint)
                        .radius(radius)
                        .strokeWidth(strokeWeight)
                        .strokeColor(strokeColor)
                        .fillColor(Color.argb(fillAlpha, Color.red(color), Color.green(color), Color.blue(color)));
                mMap.addCircle(circleOptions);
            }
        }

        // Pattern units are pixels; the list below starts with the gap, giving a gray outline of
        // 25 px dashes separated by 30 px gaps.
        PatternItem dash = new Dash(25);
        PatternItem gap = new Gap(30);

        // Show all pending geofence locations for UI purpose
        final HashMap<String, HashMap<String, Object>> pendingGeofenceTriggerLocations = MultiGeofenceService.getCurrentRefreshGeofenceTriggerLocations();
        // These circles only show pending refresh trigger areas; they are outlined without fill
        // and never change the camera bounds.
        if(pendingGeofenceTriggerLocations != null) {
            for(Map.Entry<String, HashMap<String, Object>> entryGeofenceData: pendingGeofenceTriggerLocations.entrySet()){
                HashMap<String, Object> geofenceData = entryGeofenceData.getValue();
                if(geofenceData != null && geofenceData.containsKey("lat") && geofenceData.containsKey("long") && geofenceData.containsKey("radius")){
                    try {
                        // The casts require the map to hold boxed Double values for lat and long
                        // and an Integer for radius; any other type throws ClassCastException,
                        // which is caught so only that entry is skipped.
                        double lat = (double)geofenceData.get("lat");
                        double lng = (double)geofenceData.get("long");
                        int radius = (int)geofenceData.get("radius");

                        LatLng locationPoint = new LatLng(lat, lng);
                        CircleOptions circleOptions = new CircleOptions()
                                .center(locationPoint)
                                .radius(radius)
                                .strokeWidth(5)
                                .strokeColor(Color.GRAY);
                        circleOptions.strokePattern(Arrays.asList(gap, dash));
                        mMap.addCircle(circleOptions);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }

        // Move the camera to the given bounds
        try {
            // build throws IllegalStateException when nothing was included, that is with no user
            // position and no monitored geofence; the catch then leaves the camera where it was.
            LatLngBounds bounds = builder.build();
            if (bounds != null) {
                // Uses 40 px of padding around the bounds.
                mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 40));
            }
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    // Returns a int array with the distance from loc1 to loc2: A[0] = distance in meters; A[1] = final bearing
    private int[] getDistanceBetweenLocations(LatLng loc1, LatLng loc2) {

        // Location.distanceBetween writes the distance to index 0, the initial bearing to 1 and
        // the final bearing to 2 when the array has three slots; indexes 0 and 2 are rounded into
        // the returned pair.
        float[] results = new float[3];
        Location.distanceBetween(loc1.latitude, loc1.longitude, loc2.latitude, loc2.longitude, results);
        return new int[]{ Math.round(results[0]), Math.round(results[2])};

    }
}
