/*
 * Copies the agent's current set of state labels into the response without refreshing them.
 * StateLabelsRefreshRunnable performs the refresh. The set passed over is the one getStateLabels
 * returns, so it reflects the agent's state when this runs.
 */
package com.velrovia.standby_vanilla.runnables;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.service.StandByService;

import java.util.Set;

public class StateLabelsGetRunnable extends AgentRunnable<StateLabelsGetRunnable.Request, StateLabelsGetRunnable.Response> {

    public StateLabelsGetRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Throwable {

        // Get & Set state labels to response
        mResponse.setResult( mAgent.getStateLabels() );

    }


    /* (Custom) request */
    public static class Request extends AgentRequest { }

    /* (Custom) response */
    public static class Response extends AgentResponse {

        // Store here for later reference
        Set<String> mLabels;

        /**
         * Stores the reference as given, without making a copy.
         */
        public void setResult(Set<String> labels) { mLabels = labels; }
        public Set<String> getResult() { return mLabels; }

    }

}
