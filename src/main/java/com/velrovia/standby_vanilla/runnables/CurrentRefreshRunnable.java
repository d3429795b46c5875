/*
 * Asks the agent to refresh its current-tab data for a window that starts one hour before now and
 * ends seven days after the start of the current hour. Request and response carry no fields.
 */
package com.velrovia.standby_vanilla.runnables;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.service.StandByService;

import java.util.Calendar;

public class CurrentRefreshRunnable
        extends AgentRunnable<CurrentRefreshRunnable.Request, CurrentRefreshRunnable.Response> {

    private static final String TAG = CurrentRefreshRunnable.class.getCanonicalName();

    public CurrentRefreshRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Exception {
        // Zeroing minutes, seconds and milliseconds gives the start of the current hour in the
        // device's default time zone; only toDate is built from it.
        Calendar now = Calendar.getInstance();
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);

        long fromDate = now.getTimeInMillis();
        // 7 * 24 * 3600 * 1000 = 604,800,000 ms, which still fits in an int. Example: at 14:25 the
        // window ends at 14:00 seven days later.
        long toDate = fromDate + 7 * 24 * 3600 * 1000;

        // Replaces the hour-aligned start, so the window begins exactly one hour before now, not
        // on the hour; at 14:25 it starts at 13:25.
        fromDate = System.currentTimeMillis() - 1000 * 3600 * 1; // One hour

        mAgent.refreshCurrentTabData(fromDate, toDate, false, true);

    }

    public static class Request extends AgentRequest {
        public Request() {
        }
    }

    public static class Response extends AgentResponse {
    }
}
