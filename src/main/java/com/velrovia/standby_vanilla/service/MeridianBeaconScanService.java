/*
 * Runs Meridian indoor positioning for the location id saved in default preferences and forwards
 * each position fix to the backend. onCreate reads the id and the editor token, puts the token on
 * the shared Meridian instance before building the location manager for that id's app key, and
 * starts listening; onDestroy stops listening. Each update becomes a MeridianInfo holding the map
 * id and the point's x and y. It is sent on a new thread so the network call stays off the
 * callback's thread.
 */
package com.velrovia.standby_vanilla.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velrovia.standby_vanilla.model.MeridianInfo;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.util.Constants;
import com.arubanetworks.meridian.Meridian;
import com.arubanetworks.meridian.editor.EditorKey;
import com.arubanetworks.meridian.location.MeridianLocation;
import com.arubanetworks.meridian.location.MeridianLocationManager;

import retrofit.RetrofitError;

/**
 * Indoor location through the Meridian SDK for the location MeridianLocationsRunnable selected
 * (SELECTED_LOCATION_ID, token APITKN). Each Meridian fix is sent with PUT /mobile/presence.
 */
public class MeridianBeaconScanService extends Service implements MeridianLocationManager.LocationUpdateListener {

    private static final String TAG = MeridianBeaconScanService.class.getCanonicalName();

    private MeridianLocationManager mLocationManager;
    private String mLocationId;

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty string is the default when no location has been selected.
        mLocationId = sp.getString(Constants.SHARED_PREFS_USER_SELECTED_LOCATION_ID_KEY, "");

        // The token goes on the shared Meridian instance first, then the manager is built, so it
        // is in place when listening starts.
        Meridian.getShared().setEditorToken(sp.getString(Constants.SHARED_PREFS_USER_DATA_MERIDIAN_API_TOKEN, ""));
        mLocationManager = new MeridianLocationManager(this, EditorKey.forApp(mLocationId), this);
        mLocationManager.startListeningForLocation();
    }

    @Override
    public void onDestroy() {
        mLocationManager.stopListeningForLocation();
        super.onDestroy();
    }

    @Override
    public void onLocationUpdate(MeridianLocation location) {
        // The location id comes from the field read once in onCreate, so a later change of the
        // selected location in preferences needs the service recreated.
        final MeridianInfo info = new MeridianInfo(mLocationId, location.getMap().getId(),
                location.getPoint().x, location.getPoint().y);

        // One thread per fix. A failed request is only logged and never retried, and the next fix
        // is sent on its own.
        new Thread(() -> {
            try {
                RestApi.getInstance().getStandByApi().updateMeridianInfo(info);
            } catch (RetrofitError e) {
                Log.w(TAG, "Meridian presence update failed", e);
            }
        }).start();
    }

    @Override
    public void onLocationError(Throwable tr) {
        Log.w(TAG, "Meridian location error", tr);
    }

    /**
     * Requests to enable Bluetooth, Wi-Fi or GPS are ignored, so the user is never prompted from
     * here.
     */
    @Override
    public void onEnableBluetoothRequest() {
    }

    @Override
    public void onEnableWiFiRequest() {
    }

    @Override
    public void onEnableGPSRequest() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
