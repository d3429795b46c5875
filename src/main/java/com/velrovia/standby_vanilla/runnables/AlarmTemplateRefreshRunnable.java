/*
 * Fetches one alarm template as a string-keyed map and hands it to the Response. When the map is
 * non-empty, it writes the string form of its "name" entry to the default shared preferences under
 * "alarm_btn_label". The request uses the same two-attempt loop as the sibling runnables,
 * reconnecting once after a first 403.
 */
package com.velrovia.standby_vanilla.runnables;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;

import java.util.HashMap;

import retrofit.RetrofitError;

public class AlarmTemplateRefreshRunnable extends AgentRunnable<AlarmTemplateRefreshRunnable.Request, AlarmTemplateRefreshRunnable.Response> {

    public AlarmTemplateRefreshRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Exception {
        HashMap<String, Object> results = new HashMap<String, Object>();

        int atmpt = 2;
        do {
            try {
                // The result is cast to HashMap to match the type of the local variable and of the
                // Response field.
                results = (HashMap<String, Object>) RestApi.getInstance().getStandByApi().getAlarmTemplate();
                atmpt = 0;
            } catch ( RetrofitError error ) {
                if( atmpt > 1 && error.getResponse() != null && error.getResponse().getStatus() == 403 ) {
                    RestApi.getInstance().reconnect();
                } else throw error;
            }
        } while (--atmpt > 0);

        // The data is set before the emptiness check, so the Response receives whatever the API
        // returned, including null or an empty map.
        mResponse.setData(results);

        if (results != null && results.size() != 0 ) {
            Log.w("AlarmTemplate", "AlarmTemplate: "+results.toString());
            Context c = mService.getBaseContext();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
            SharedPreferences.Editor editor = prefs.edit();
            // Without a "name" key nothing is put, yet commit still runs. commit writes
            // synchronously on the calling thread, unlike apply.
            if (results.containsKey("name")) {
                Log.w("AlarmTemplate", "SETTING_ALARM_TEMPLATE_BUTTON_LABEL_TEXT: "+results.get("name").toString());
                editor.putString("alarm_btn_label", results.get("name").toString());
            }
            editor.commit();
        } else {
            Log.w("AlarmTemplate", "AlarmTemplate is null/empty: "+results);
        }
    }

    public static class Request extends AgentRequest {

    }

    public static class Response extends AgentResponse {
        HashMap<String, Object> mData = null;

        public void setData(HashMap<String, Object> data) {
            mData = data;
        }

        public HashMap<String, Object> getData() {
            return mData;
        }
    }

}
