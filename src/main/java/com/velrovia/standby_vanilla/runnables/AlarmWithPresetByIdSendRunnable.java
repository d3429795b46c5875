/*
 * Sends an alarm built from a stored preset, identified by the ID in the nested Request, through
 * the RestApi singleton. The preset is accompanied by an AdditionalDataForAlarm holding an empty
 * item array and null. The call is tried at most twice, with one reconnect after a first 403; any
 * other RetrofitError propagates. The first returned string is kept as the new incident ID.
 */
package com.velrovia.standby_vanilla.runnables;

import android.util.Log;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.model.AdditionalAlarmDataItem;
import com.velrovia.standby_vanilla.model.AdditionalDataForAlarm;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

public class AlarmWithPresetByIdSendRunnable extends AgentRunnable<AlarmWithPresetByIdSendRunnable.Request, AlarmWithPresetByIdSendRunnable.Response> {

    public AlarmWithPresetByIdSendRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Throwable {
        List<String> results = new ArrayList<String>();

        int atmpt = 2;
        do {
            try {
                // The preset ID is passed as is. An unset Request passes null, which is not
                // checked here.
                results = RestApi.getInstance().getStandByApi().sendAlarmWithPresetById(mRequest.getPresetId(), new AdditionalDataForAlarm(new AdditionalAlarmDataItem[0], null));
                atmpt = 0;
            } catch ( RetrofitError error ) {
                if( atmpt > 1 && error.getResponse() != null && error.getResponse().getStatus() == 403 ) {
                    RestApi.getInstance().reconnect();
                } else throw error;
            }
        } while (--atmpt > 0);

        Log.w("AlarmsOverview", "");
        // Example: a result of ["abc","def"] gives ID "abc" and a true result. An empty or null
        // list gives a null ID and false.
        String ID = (results != null && !results.isEmpty()) ? results.get(0) : null; // get first incident ID
        mResponse.setNewIncidentId(ID);

        if(ID != null) mResponse.setResult(true);
        else mResponse.setResult(false);
    }

    public static class Request extends AgentRequest {
        private String presetId;

        public Request setPresetId(String id) {
            presetId = id;
            return this;
        }

        public String getPresetId() {
            return presetId;
        }
    }

    public static class Response extends AgentResponse {
        /**
         * Starts as false, so the flag still reads false if runAgent throws before setting it.
         */
        private boolean mResult = false;
        private String newIncidentId;

        public void setResult(boolean result) {
            mResult = result;
        }
        public void setNewIncidentId(String id) {
            newIncidentId = id;
        }

        public boolean getResult() {
            return mResult;
        }
        public String getNewIncidentId() {
            return newIncidentId;
        }
    }

}
