/*
 * Downloads the user's own location geofences from the server as a list of key-value maps, passes
 * them to the Response, and caches a JSON copy in the default shared preferences under
 * settings_own_location_geofences. The fetch runs at most twice. An HTTP 403 on the first try
 * triggers a reconnect and one more try; any other failure, or any failure on the second try, is
 * rethrown to the caller. A null or empty result is still passed on but is not cached, so an
 * earlier cached copy stays in place.
 */
package com.velrovia.standby_vanilla.runnables;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.jackson.JOM;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.RetrofitError;

/**
 * Fetches user's geofences from the remote server and stores it locally for caching purposes.
 */
public class OwnLocationGeofencesRefreshRunnable extends AgentRunnable<OwnLocationGeofencesRefreshRunnable.Request, OwnLocationGeofencesRefreshRunnable.Response> {
    
    public OwnLocationGeofencesRefreshRunnable(MobileAgent mAgent, Request request, Response response, StandByService service) {
        super(mAgent, request, response, service);
    }

    public void runAgent() throws Exception {
        List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();


        // Fetch data from the remote server
        int triesLeft = 2;
        // Trace with triesLeft at 2. On success it is set to 0, the decrement gives -1 and the
        // loop ends. A 403 on the first try reconnects, the decrement gives 1 and the call
        // repeats. A failure while triesLeft is 1 fails the first condition and is rethrown.
        do {
            try {
                data = RestApi.getInstance().getStandByApi().getOwnLocationGeofences();

                triesLeft = 0;
            } catch (RetrofitError e) {
                if(triesLeft > 1 && e.getResponse() != null && e.getResponse().getStatus() == 403) {
                    RestApi.getInstance().reconnect();
                } else {
                    throw e;
                }
            }
        } while(--triesLeft > 0);


        // Set the result
        mResponse.setData(data);


        // By this point the Response already holds the result, even when it is null or empty; only
        // the caching is skipped.
        if(data == null || data.size() == 0) {
            Log.w("OwnGeofences", "OwnGeofences is null/empty");
        }
        else {
            // Store data in the local key-value store for caching purposes
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(mService.getBaseContext());
            SharedPreferences.Editor editor = sharedPref.edit();

            // The list is serialized with the shared JOM mapper. commit writes synchronously, so
            // this thread waits until the value is stored.
            editor.putString("settings_own_location_geofences", JOM.getInstance().writeValueAsString(data));
            editor.commit();
        }

    }


    public static class Request extends AgentRequest {
        
        public Request() {
            super();
        }

    }


    public static class Response extends AgentResponse {

        /**
         * Stays null if the fetch throws, because runAgent never reaches setData then.
         */
        List<HashMap<String, Object>> mData = null;

        public Response() { }

        public void setData(List<HashMap<String, Object>> data) {
            mData = data;
        }

        public List<HashMap<String, Object>> getData() {
            return mData;
        }

    }
    
}
