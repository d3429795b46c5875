/*
 * Shows the current geofence and the list of geofences entered before, read from default shared
 * preferences. initializeEnterGeofencesList reads the location under "presence_local_location" and
 * the JSON list under "geofence_entered_locations_list". It turns the list into sorted
 * EnteredLocation objects and hands them to a fresh RecyclerView adapter. The list is rebuilt on
 * every onResume and from the refresh menu item. The restart menu item stops MultiGeofenceService,
 * clears both presence keys, logs the restart on the bus, starts the service again and rebuilds
 * the list.
 */
package com.velrovia.standby_vanilla.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.adapters.EnteredGeofencesListAdapter;
import com.velrovia.standby_vanilla.events.logevents.PresenceAppLogEvent;
import com.velrovia.standby_vanilla.model.EnteredLocation;
import com.velrovia.standby_vanilla.service.MultiGeofenceService;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the geofence the user is currently present at and the geofences entered before.
 */
public class EnteredGeofencesListActivity extends AppCompatActivity {

    private TextView currentPresentGeofence;
    private TextView alreadyEnteredLabel;
    private RecyclerView enteredGeofencesListRecyclerView;

    private List<EnteredLocation> enteredLocationList;
    /**
     * Holds the last parsed JSON list. When the preference is absent the field keeps its earlier
     * value; on the first load it is null, so the loop below throws and the catch leaves the list
     * empty.
     */
    private ArrayList<HashMap<String,String>> enteredLocationsHashMapArrayList;

    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_entered_geofences_list);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        currentPresentGeofence = (TextView) findViewById(R.id.current_present_geofence_text);
        alreadyEnteredLabel = (TextView) findViewById(R.id.already_entered_geofences_text);
        enteredGeofencesListRecyclerView = (RecyclerView) findViewById(R.id.entered_geofences_list_recycler_view);
    }



    @Override
    protected void onResume() {
        super.onResume();

        // Rebuilding on every resume means the screen shows the preferences as they are now
        // whenever the user returns to it.
        initializeEnterGeofencesList();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.entered_geofences_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.entered_geofences_activity_refresh) {
            initializeEnterGeofencesList();
        } else if (item.getItemId() == R.id.entered_geofences_activity_restart_geofencing) {
            // The service is stopped before the keys are cleared and started again afterwards, so
            // it restarts without the stored presence location.
            stopService(new Intent(this, MultiGeofenceService.class));

            SharedPreferences.Editor editor = prefs.edit();
            editor.remove("presence_local_location");
            editor.remove("presence_local_location_id");
            // commit writes synchronously, so the removed keys are already gone when the service
            // restarts and the list is rebuilt below.
            editor.commit();

            BusProvider.getBus().post(new PresenceAppLogEvent().setText("Manually restart geofencing service from " + EnteredGeofencesListActivity.class.getCanonicalName()));

            startService(new Intent(this, MultiGeofenceService.class));

            // With "presence_local_location" removed, this refresh shows "Absent" and hides the
            // list.
            initializeEnterGeofencesList();
        }

        // Both menu items fall through to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    private void initializeEnterGeofencesList() {
        /*Current present at geofence (aka current location)*/
        String currentLocation = prefs.getString("presence_local_location", "");

        // A missing key reads as "" through the default, so no stored location shows "Absent" in
        // red and hides the earlier-entries section.
        if (currentLocation.equals("")) {
            currentPresentGeofence.setText("Absent");
            currentPresentGeofence.setTextColor(Color.RED);

            alreadyEnteredLabel.setVisibility(View.GONE);
            enteredGeofencesListRecyclerView.setVisibility(View.GONE);
        } else {
            currentPresentGeofence.setText(currentLocation);
            // A stored location is shown in dark green, and the earlier-entries label and list are
            // made visible.
            currentPresentGeofence.setTextColor(Color.rgb(0, 86, 0));

            alreadyEnteredLabel.setVisibility(View.VISIBLE);
            enteredGeofencesListRecyclerView.setVisibility(View.VISIBLE);
        }
        /**************************************************************************************/

        /*Previously present at geofence (aka entered before)*/
        enteredLocationList = new ArrayList<>();

        Gson gson = new Gson();
        String json = prefs.getString("geofence_entered_locations_list", null);
        // Transform JsonArray to ArrayList
        if (json != null) {
            // With the raw ArrayList.class, Gson turns each JSON object into a map, which is why
            // each item is read by the keys "locationName" and "timestamp".
            this.enteredLocationsHashMapArrayList = gson.fromJson(json, ArrayList.class);
        }

        try {
            for (Map<String, String> item : this.enteredLocationsHashMapArrayList) {
                EnteredLocation enteredLocationObject = new EnteredLocation(item.get("locationName"),
                                                                            item.get("timestamp"));

                this.enteredLocationList.add(enteredLocationObject);
            }

            // Sorted by EnteredLocation's own Comparable order. Any exception in parsing or
            // sorting is caught, leaving whatever list was built so far.
            Collections.sort(this.enteredLocationList);
        } catch (Exception e) {
            e.printStackTrace();
        }



        // A new adapter is created on every refresh, so the RecyclerView always shows the list
        // that was just built.
        EnteredGeofencesListAdapter adapter = new EnteredGeofencesListAdapter(this.enteredLocationList);

        enteredGeofencesListRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        enteredGeofencesListRecyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }
}
