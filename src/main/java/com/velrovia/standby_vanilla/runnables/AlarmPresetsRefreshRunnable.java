/*
 * Fetches the alarm configurations, as a map keyed by string, through the shared RestApi singleton
 * and stores that map in the nested Response. runAgent calls the API at most twice. A 403 on the
 * first call triggers one reconnect and a retry. Any other RetrofitError, or a second 403, is
 * rethrown.
 */
package com.velrovia.standby_vanilla.runnables;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.backend_entities.incident.AlarmConfiguration;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;

import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;

public class AlarmPresetsRefreshRunnable extends AgentRunnable<AlarmPresetsRefreshRunnable.Request, AlarmPresetsRefreshRunnable.Response> {

    public AlarmPresetsRefreshRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Exception {
        Map<String, AlarmConfiguration> results = new HashMap<String, AlarmConfiguration>();
        // The counter starts at 2 so one retry is allowed. A first-call 403 reconnects, and the
        // loop condition drops the counter to 1 for a second call. A success sets it to 0, so the
        // condition sees -1 and exits.
        int atmpt = 2;
        do {
            try {
                results = RestApi.getInstance().getStandByApi().getAlarmTemplates(true);
                atmpt = 0;
            } catch ( RetrofitError error ) {
                if( atmpt > 1 && error.getResponse() != null && error.getResponse().getStatus() == 403 ) {
                    RestApi.getInstance().reconnect();
                } else throw error;
            }
        } while (--atmpt > 0);
        mResponse.setResult(results);
    }

    public static class Request extends AgentRequest {

    }

    public static class Response extends AgentResponse {
        Map<String, AlarmConfiguration> mResult;

        public void setResult(Map<String, AlarmConfiguration> result) {
            mResult = result;
        }

        public Map<String, AlarmConfiguration> getResult() {
            return mResult;
        }
    }

}
