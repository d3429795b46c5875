/*
 * Downloads the list of presence location names from the server, sorts it alphabetically ignoring
 * case and stores it in the Response. The call runs at most twice. An HTTP 403 on the first try
 * triggers a reconnect and one more try; any other error, or an error on the second try,
 * propagates to the caller.
 */
package com.velrovia.standby_vanilla.runnables;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit.RetrofitError;

/**
 * Fetches presence locations from the remote server, sorted case-insensitively.
 */
public class PresenceLocationsRefreshRunnable extends AgentRunnable<PresenceLocationsRefreshRunnable.Request, PresenceLocationsRefreshRunnable.Response> {

    public PresenceLocationsRefreshRunnable(MobileAgent mAgent, Request request, Response response, StandByService service) {
        super(mAgent, request, response, service);
    }


    public void runAgent() throws Exception {
        List<String> data = new ArrayList<String>();


        // Fetch data from the remote server
        int triesLeft = 2;
        do {
            try {
                data = RestApi.getInstance().getStandByApi().getPresenceLocations();
                // The list the API returned is sorted in place, inside the try. Example: [beta,
                // Alpha, gamma] becomes [Alpha, beta, gamma].
                Collections.sort(data, String.CASE_INSENSITIVE_ORDER);

                triesLeft = 0;
            } catch (RetrofitError e) {
                if(triesLeft > 1 && e.getResponse() != null && e.getResponse().getStatus() == 403) {
                    RestApi.getInstance().reconnect();
                } else {
                    throw e;
                }
            }
        } while(--triesLeft > 0);


        // Reached only after a successful fetch, because every failure either retries or rethrows.
        mResponse.setResult(data);
    }

    public static class Request extends AgentRequest { }


    public static class Response extends AgentResponse {

        /**
         * Null until a run completes; a thrown error leaves it null.
         */
        List<String> mResult;

        public Response() { }

        public void setResult(List<String> result) {
            mResult = result;
        }

        public List<String> getResult() {
            return mResult;
        }
    }
}
