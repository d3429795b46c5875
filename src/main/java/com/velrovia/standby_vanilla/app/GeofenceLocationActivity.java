package com.velrovia.standby_vanilla.app;

import android.content.Context;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.GeofenceData;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.SphericalUtil;

/**
 * Google map to show position of the user and geofence based on input
 *
 */
@Deprecated
public class GeofenceLocationActivity extends AppCompatActivity{

    /**
     * Null until the map callback delivers it.
     */
    private GoogleMap mMap;

    private Double lat = 0.0;
    private Double lng = 0.0;
    private Float radius  = 0.0F;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.geofence_map_activity);

        // Check if there are geofence values in local agent state
        try{
        	// Check for the latitude
            lat = StandByService.getMobileAgentFromStaticContext(getApplicationContext()).getState().get("geo_lat", Double.class);
            if(lat == null){ lat = 0.0; }

        } catch (Exception e){
            e.printStackTrace();
        }
        // Any nonzero stored latitude counts as a geofence. A zero or missing latitude, or a
        // failed state read, leaves lat at 0.0 and shows the no-geofence toast instead of the map.
        if(lat != 0){
            Log.w(GeofenceData.TAG, "Reading geofence data from local agent state");
            // Read values from agent state
            lat = StandByService.getMobileAgentFromStaticContext(getApplicationContext()).getState().get("geo_lat", Double.class);
            lng = StandByService.getMobileAgentFromStaticContext(getApplicationContext()).getState().get("geo_long", Double.class);
            radius = StandByService.getMobileAgentFromStaticContext(getApplicationContext()).getState().get("geo_radius", Float.class);
            setUpMapIfNeeded();
        } else {
        	// Show that no geofence was found
            Toast.makeText(this, "Geen geofence gevonden", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreate and on every return. setUpMapIfNeeded only requests the map while
        // mMap is still null.
        if(lat != 0) {
            setUpMapIfNeeded();
        } else {
            Toast.makeText(this, "Geen geofence gevonden", Toast.LENGTH_LONG).show();
        }
    }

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

    /**
     * setUpMapIfNeeded()
     * Requests the map asynchronously if it has not been instantiated yet ({@link #mMap} is null).
     * Once the map has loaded, {@link #setUpMap()} is called.
     */

    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            mMap = googleMap;
                            if (mMap != null) {
                            	// setUpMap runs only once the map has finished loading, not just
                            	// when the GoogleMap object is handed over.
                            	mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                                    @Override
                                    public void onMapLoaded() {
                                        setUpMap();
                                    }
                                });
                            }
                        }
                    });
        }
    }

    /**
     * This should only be called when we are sure that {@link #mMap} is not null.
     * Places the geofence marker and circle and moves the camera to its bounds.
     */
    private void setUpMap() {

        UiSettings mapSettings = mMap.getUiSettings();
        mapSettings.setCompassEnabled(true);
        mapSettings.setMapToolbarEnabled(true);

        LatLng locationPoint = new LatLng(lat, lng);
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(locationPoint);
        int color;

        // With this preference off, the user location is neither shown nor used, and the circle is
        // always red.
        boolean trackingLocation = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("geofencing_status", false);
        if(trackingLocation) {

            // Show the user location and include it in the camera bounds
            mMap.setMyLocationEnabled(true);
            LatLng userPoint = null;
            // A null provider or a null last known location throws inside this block. userPoint
            // then stays null and the circle is drawn red.
            try {

                LocationManager mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                Criteria criteria = new Criteria();
                String bestProvider = mLocationManager.getBestProvider(criteria, false);
                Location location = mLocationManager.getLastKnownLocation(bestProvider);
                double latitude = location.getLatitude();
                double longitude = location.getLongitude();
                userPoint = new LatLng(latitude, longitude);
                builder.include(userPoint);

            } catch (Exception e) {
                e.printStackTrace();
            }


            // Set polygon color red if the user lies outside the circle
            if(userPoint != null && getDistanceBetweenLocations(userPoint, locationPoint)[0] <= radius){
                // GEOFENCE user is in circle, green
                color = 0xFF00FF00;
            } else {
                // GEOFENCE - user is NOT in circle, red
                color = 0xFFFF0000;
            }
        } else {
            // Geofencing status off, always red
            color = 0xFFFF0000;
        }

        mMap.addMarker(new MarkerOptions()
            .position(locationPoint)
            .draggable(false)
            .title(getResources().getString(R.string.geofence_center))
            .snippet(getResources().getString(R.string.geofence_location) +": "+lat+ ", "+lng+ "\r\n"+ getResources().getString(R.string.geofence_radius)+": "+radius + "m"));

        // The fill uses the red/green colour at alpha 30 of 255. Green becomes argb(30, 0, 255,
        // 0), so the map stays visible under the circle.
        mMap.addCircle(new CircleOptions()
                .center(locationPoint)
                .radius(radius)
                .strokeWidth(4)
                .strokeColor(0xFF000000)
                .fillColor(Color.argb(30, Color.red(color), Color.green(color), Color.blue(color))));


        // Offsets of one radius at bearings 0, 90, 180 and 270 make the bounds cover the whole
        // circle, not just its centre. For radius 200 these are the points 200 m north, east,
        // south and west.
        builder.include(SphericalUtil.computeOffset(locationPoint, radius, 0));
        builder.include(SphericalUtil.computeOffset(locationPoint, radius, 90));
        builder.include(SphericalUtil.computeOffset(locationPoint, radius, 180));
        LatLngBounds bounds = builder.include(SphericalUtil.computeOffset(locationPoint, radius, 270)).build();

        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;

        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(locationPoint, 10));
        // The screen size is passed explicitly, so the bounds update does not depend on the map
        // view's own measured size. Padding is 12% of the width, truncated: 1080 px gives 129 px.
        // This move replaces the zoom-10 view set just before.
        mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, width, height, (int) (width * 0.12)));
        
    }

    // Returns a int array with the distance from loc1 to loc2: A[0] = distance in meters; A[1] = final bearing
    private int[] getDistanceBetweenLocations(LatLng loc1, LatLng loc2) {

        float[] results = new float[3];
        Location.distanceBetween(loc1.latitude, loc1.longitude, loc2.latitude, loc2.longitude, results);
        // results[2] is the final bearing, which distanceBetween fills only because the array has
        // 3 slots. The distance is rounded before the radius check, so 200.4 m counts as inside a
        // 200 m radius.
        return new int[]{ Math.round(results[0]), Math.round(results[2])};

    }

}
