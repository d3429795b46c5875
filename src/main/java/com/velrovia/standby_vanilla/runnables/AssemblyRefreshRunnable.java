/*
 * Asks the agent to refresh its assemblies and hands the returned list to the caller through the
 * Response.
 */
package com.velrovia.standby_vanilla.runnables;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.model.AssemblyEntry;
import com.velrovia.standby_vanilla.service.StandByService;

import java.util.List;

public class AssemblyRefreshRunnable extends AgentRunnable<AssemblyRefreshRunnable.Request, AssemblyRefreshRunnable.Response> {

    public AssemblyRefreshRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Throwable {
        // All fetching and storing happens inside refreshAssemblies; if it throws, runAgent ends
        // without setting a result.
        List<AssemblyEntry> result = mAgent.refreshAssemblies();
        mResponse.setResult(result);
    }

    public static class Request extends AgentRequest {
        public Request() {
            super();
        }
    }

    /**
     * Holds the refreshed list; it is null until setResult runs.
     */
    public static class Response extends AgentResponse {
        private List<AssemblyEntry> mResult;

        public Response() {
            super();
        }

        public void setResult(List<AssemblyEntry> result) {
            mResult = result;
        }

        public List<AssemblyEntry> getResult() {
            return mResult;
        }
    }
}
