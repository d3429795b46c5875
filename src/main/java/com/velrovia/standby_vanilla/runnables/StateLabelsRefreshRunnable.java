/*
 * Asks the agent to reload its state labels. It carries no parameters and returns nothing, so
 * callers read the refreshed labels afterwards, for example through StateLabelsGetRunnable.
 */
package com.velrovia.standby_vanilla.runnables;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.service.StandByService;

public class StateLabelsRefreshRunnable extends AgentRunnable<StateLabelsRefreshRunnable.Request, StateLabelsRefreshRunnable.Response> {

    public StateLabelsRefreshRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Throwable {

        // Refresh the state labels
        mAgent.refreshStateLabels();

    }

    /* (Custom) request */
    public static class Request extends AgentRequest { } /* (Custom) response */
    /**
     * Empty: success or failure is all the caller learns.
     */
    public static class Response extends AgentResponse { }

}
