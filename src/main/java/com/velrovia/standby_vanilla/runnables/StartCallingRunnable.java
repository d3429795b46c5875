/*
 * Asks the server to start calling for the given UUID and reports the outcome. runAgent sends the
 * request's UUID with one reconnect-and-retry on 403, then stores the first element of the
 * returned boolean list as the result.
 */
package com.velrovia.standby_vanilla.runnables;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

public class StartCallingRunnable extends AgentRunnable<StartCallingRunnable.Request, StartCallingRunnable.Response> {

    public StartCallingRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Exception {

        List<Boolean> list = new ArrayList<Boolean>();

        // Try twice using the restApi that will reconnect if needed
        int repeat = 2;
        // Trace: a first 403 reconnects, and --repeat leaves 1, so the call runs once more. Any
        // error on the second attempt, or a non-403 on the first, is rethrown.
        do {
            try {

                list = RestApi.getInstance().getStandByApi().startCalling( mRequest.getUuid() );
                repeat = 0;

            } catch ( RetrofitError ex ) {
                if ( repeat > 1 && ex.getResponse() != null && ex.getResponse().getStatus() == 403 ) {
                    RestApi.getInstance().reconnect();

                } else {
                    throw ex;

                }

            }

        } while ( --repeat > 0 );

        // Only the first boolean is used. The list must hold at least one element.
        mResponse.setResult(list.get(0));

    }


    /* (Custom) request */
    public static class Request extends AgentRequest {

        /**
         * Set through setUUid, which returns this for chaining.
         */
        String mUuid = null;

        public Request setUUid(String uuid) { mUuid = uuid; return this; }
        public String getUuid() { return mUuid; }

    }

    /* (Custom) response */
    public static class Response extends AgentResponse {

        /**
         * False until runAgent sets it from the server response.
         */
        boolean mResult = false;

        public void setResult(boolean ok) { mResult = ok; }
        public boolean getResult() { return mResult; }

    }

}
