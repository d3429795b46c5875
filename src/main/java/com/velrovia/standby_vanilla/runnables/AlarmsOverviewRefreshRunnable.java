/*
 * Fetches recent incidents as Incident_row objects through the RestApi singleton and stores the
 * list, as returned, in the Response. A 403 on the first call makes it reconnect once and try
 * again. A second 403, or any other RetrofitError, propagates out of runAgent.
 */
package com.velrovia.standby_vanilla.runnables;

import android.util.Log;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.backend_entities.incident.Incident_row;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

public class AlarmsOverviewRefreshRunnable extends AgentRunnable<AlarmsOverviewRefreshRunnable.Request, AlarmsOverviewRefreshRunnable.Response> {

    public AlarmsOverviewRefreshRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Throwable {
        List<Incident_row> results = new ArrayList<Incident_row>();

        int atmpt = 2;
        do {
            try {
                // The argument 15 is fixed here; the empty Request offers no way to change it.
                results = RestApi.getInstance().getStandByApi().getRecentAlarms(15);
                atmpt = 0;
            } catch ( RetrofitError error ) {
                if( atmpt > 1 && error.getResponse() != null && error.getResponse().getStatus() == 403 ) {
                    RestApi.getInstance().reconnect();
                } else throw error;
            }
        } while (--atmpt > 0);

        Log.w("AlarmsOverview", "AlarmsOverviewRefreshRunnable");
        mResponse.setResult(results);
    }

    public static class Request extends AgentRequest {

    }

    public static class Response extends AgentResponse {
        private List<Incident_row> mResult;

        public void setResult(List<Incident_row> result) {
            mResult = result;
        }

        public List<Incident_row> getResult() {
            return mResult;
        }
    }
}
