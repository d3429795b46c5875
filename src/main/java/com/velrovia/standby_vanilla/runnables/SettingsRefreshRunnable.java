/*
 * Fetches the account's settings from the REST API and mirrors them into the default shared
 * preferences under a "SETTING_" prefix. runAgent retries the call once after a 403 by
 * reconnecting, stores the raw map on the Response, and writes preferences only when the map is
 * non-empty. Each value is stored as a boolean, as a JSON string or as plain text, and the
 * comma-joined list of the stored keys goes under "SETTING_keys".
 */
package com.velrovia.standby_vanilla.runnables;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.jackson.JOM;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import retrofit.RetrofitError;

public class SettingsRefreshRunnable extends AgentRunnable<SettingsRefreshRunnable.Request, SettingsRefreshRunnable.Response> {

    public SettingsRefreshRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void runAgent() throws Exception {

        HashMap<String, Object> settings  = new HashMap<String, Object>();

        // Try twice using the restAPI that will reconnect if needed
        int repeat = 2;
        // Trace: repeat starts at 2. A first 403 reconnects, and --repeat gives 1, so the call
        // runs again. A second failure sees repeat at 1 and rethrows. On success repeat is set to
        // 0, --repeat gives -1, and the loop ends.
        do {
            try {
                settings = (HashMap<String, Object>) RestApi.getInstance().getStandByApi().getSettings();
                repeat = 0;
            } catch ( RetrofitError ex ) {
                // Only a 403 on the first attempt triggers a reconnect. Any other error, or an
                // error with no HTTP response, propagates at once.
                if ( repeat > 1 && ex.getResponse() != null && ex.getResponse().getStatus() == 403 ) {
                    RestApi.getInstance().reconnect();
                } else
                    throw ex;
            }

        } while ( --repeat > 0 );

        // The response is filled before the empty check, so a caller still gets the null or empty
        // map when nothing is written.
        mResponse.setData(settings);

        // An empty or null result returns before the editor is opened, so previously stored
        // settings and "SETTING_keys" remain as they were.
        if ( settings == null || settings.size() == 0 ) {
            Log.w("SETTINGS", "Settings is null/empty: "  + settings);
            return;
        } else {
            Log.w("SETTINGS", "SETTINGS: "  + settings.toString());
        }

        // Get editor for shared preferences
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(mService.getBaseContext()).edit();

        // Create a list of all the 'new' keys
        HashSet<String> keys = new HashSet<String>();

        // Loop every setting
        for ( Map.Entry<String, Object> entry : settings.entrySet() ) {

            // The prefix keeps these keys apart from other preferences and is also the form
            // recorded in "SETTING_keys".
            String key = "SETTING_" + entry.getKey();
            Object value = entry.getValue();

            // The match ignores case, so "TRUE" or a Boolean value stores true, and "False" stores
            // false.
            if ( value != null && ( value.toString().equalsIgnoreCase("true") || value.toString().equalsIgnoreCase("false") ) ) {
                e.putBoolean( key, Boolean.parseBoolean( value.toString() ) );
                Log.w("SETTINGS", "Added setting item (boolean): "  + entry.getKey() + " - " + value);
            } else if (entry.getKey().equals("presence_location_bssids") ||
                       entry.getKey().equals("emergency_numbers")) {
                // These two keys are serialized with the shared Jackson mapper, so lists or maps
                // stay readable JSON rather than Java toString output.
                e.putString( key, JOM.getInstance().writeValueAsString(value) );
                Log.w("SETTINGS", "Added setting item (Object as string): "  + entry.getKey() + " - " + value);
            } else {
                e.putString( key, value == null ? null : value.toString() );
                Log.w("SETTINGS", "Added setting item (String): "  + entry.getKey() + " - " + value);
            }


            // Add this key to the key-list
            keys.add(key);

        }

        // Join keys && store
        e.putString("SETTING_keys", TextUtils.join(",", keys));
        // commit writes synchronously on this thread, and all puts from the loop land together.
        e.commit();

    }

    /* (Custom) request */
    public static class Request extends AgentRequest {

    }

    /* (Custom) response */
    public static class Response extends AgentResponse {

        /**
         * Null until runAgent sets it. It holds whatever the API returned, including an empty map.
         */
        HashMap<String, Object> mData = null;

        public void setData(HashMap<String, Object> data) { mData = data; }
        public HashMap<String, Object> getData() { return mData; }

    }

}
