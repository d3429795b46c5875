/*
 * Triggers a preset alarm through an API call that takes no arguments. It records the first
 * incident ID from the returned list in the Response, along with a flag that is true only when
 * that ID is non-null. It shares the two-attempt loop of the other send runnables: a first 403
 * leads to one reconnect and a retry, and any other RetrofitError, or a repeated 403, is thrown
 * out of runAgent.
 */
package com.velrovia.standby_vanilla.runnables;

import android.util.Log;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

public class AlarmWithPresetSendRunnable extends AgentRunnable<AlarmWithPresetSendRunnable.Request, AlarmWithPresetSendRunnable.Response> {

    public AlarmWithPresetSendRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Throwable {
        List<String> results = new ArrayList<String>();

        int atmpt = 2;
        do {
            try {
                // The call takes no arguments, so the empty Request carries no data into it.
                results = RestApi.getInstance().getStandByApi().sendAlarmWithPreset();
                atmpt = 0;
            } catch ( RetrofitError error ) {
                if( atmpt > 1 && error.getResponse() != null && error.getResponse().getStatus() == 403 ) {
                    RestApi.getInstance().reconnect();
                } else throw error;
            }
        } while (--atmpt > 0);

        Log.w("AlarmsOverview", "");
        // A null or empty list yields a null ID and setResult(false). Otherwise the first ID is
        // kept and any others are dropped.
        String ID = (results != null && !results.isEmpty()) ? results.get(0) : null; // get first incident ID
        mResponse.setNewIncidentId(ID);

        if(ID != null) mResponse.setResult(true);
        else mResponse.setResult(false);
    }

    public static class Request extends AgentRequest {

    }

    public static class Response extends AgentResponse {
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
