/*
 * Loads user data as a key-value map and stores it on the response. It fetches the signed-in
 * user's own data when the request has no uuid, or the data for the given uuid otherwise. If the
 * server answers 403 once, it reconnects and tries again; a second 403 or any other Retrofit error
 * propagates out of runAgent.
 */
package com.velrovia.standby_vanilla.runnables;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;

import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;

public class UserDataRefreshRunnable extends AgentRunnable<UserDataRefreshRunnable.Request, UserDataRefreshRunnable.Response> {

    public UserDataRefreshRunnable(MobileAgent agent, UserDataRefreshRunnable.Request request, UserDataRefreshRunnable.Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Exception {
        // This map is replaced by the API result on success, and every failure leaves by throwing,
        // so the empty map itself is never stored.
        Map<String, Object> result = new HashMap<>();

        int numberOfRetries = 2;
        do {
            try {

                // A null uuid selects the own-user endpoint; any non-null value, even an empty
                // one, goes to the per-user endpoint.
                result = mRequest.getUuid() == null ?
                        RestApi.getInstance().getStandByApi().getOwnUserData() :
                        RestApi.getInstance().getStandByApi().getUserData(mRequest.getUuid());
                numberOfRetries = 0;
            } catch (RetrofitError e) {
                // The counter is 2 on the first pass and 1 on the retry, so only the first 403
                // triggers a reconnect.
                if (numberOfRetries > 1 && e.getResponse() != null && e.getResponse().getStatus() == 403) {
                    // Reconnect and retry once on 403
                    RestApi.getInstance().reconnect();
                } else {
                    throw e;
                }
            }
        } while (--numberOfRetries > 0);

        mResponse.setData(result);
    }

    public static class Request extends AgentRequest {
        /**
         * Null by default, which means the request targets the current user.
         */
        private String _uuid = null;

        public Request setUuid(String uuid) {
            _uuid = uuid;
            return this;
        }

        public String getUuid() {
            return _uuid;
        }

        public Request() {
            super();
        }
    }

    public static class Response extends AgentResponse {
        Map<String, Object> mData = null;

        public void setData(Map<String, Object> data) {
            mData = data;
        }

        public Map<String, Object> getData() {
            return mData;
        }
    }

}
