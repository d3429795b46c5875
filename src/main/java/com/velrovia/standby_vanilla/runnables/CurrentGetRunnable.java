/*
 * Hands back the agent's current-tab data through the response without any network call. The
 * response keeps the same map reference that getCurrentTabData returned, with no copy made.
 */
package com.velrovia.standby_vanilla.runnables;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.service.StandByService;

import java.util.Map;

public class CurrentGetRunnable
        extends AgentRunnable<CurrentGetRunnable.Request, CurrentGetRunnable.Response> {

    public CurrentGetRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() {
        Map<String, Object> data = mAgent.getCurrentTabData();

        mResponse.setData(data);
    }

    public static class Request extends AgentRequest {
        public Request() {
        }
    }

    public static class Response extends AgentResponse {

        /**
         * Null until runAgent calls setData, so a response that was never run reports null.
         */
        Map<String, Object> mData = null;

        public void setData(Map<String, Object> eagenda) {
            mData = eagenda;
        }

        public Map<String, Object> getData() {
            return mData;
        }
    }

}
