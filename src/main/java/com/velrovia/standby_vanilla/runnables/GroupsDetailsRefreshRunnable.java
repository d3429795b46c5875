/*
 * Fetches every monitored group's per-user slots at one point in time from the StandBy REST API.
 * It stores the result in agent state under "groupDetails", where GroupsDetailsGetRunnable reads
 * it. The time is the request's timestamp when one is set, else now. The response carries only the
 * requested group id, so callers read the data itself from state afterwards.
 */
package com.velrovia.standby_vanilla.runnables;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.backend_entities.timeline.Slot;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;

import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;

public class GroupsDetailsRefreshRunnable extends AgentRunnable<GroupsDetailsRefreshRunnable.Request, GroupsDetailsRefreshRunnable.Response> {

    public GroupsDetailsRefreshRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Exception {

        // Check if a specific timestamp is sent with the request
        long time = System.currentTimeMillis();

        // Debug
        System.out.println("GroupsDetailsRefreshRunnable: Current time - " + time + " | Requested time: " + mRequest.getTime());

        // Zero is the unset value of Request.mTime, so a timestamp of exactly 0 cannot be
        // requested and falls back to now.
        if (mRequest.getTime() != 0) {
            time = mRequest.getTime();
        }

        // retry the rest call at most once
        int counter = 2;
        Map<String, Map<String, Slot>> response = new HashMap<String, Map<String, Slot>>();

        // counter starts at 2. A success sets it to 0 and the decrement below makes it -1, ending
        // the loop. A first 403 reconnects and the decrement leaves 1 for one more call, in which
        // the counter > 1 test fails and any error is rethrown.
        do {
            // do rest call
            try {
                response = RestApi.getInstance().getStandByApi().getMonitorsWithState(time, false);
                // stop right here
                counter = 0;

            } catch (RetrofitError e) {
                // 403 signals an auth problem: reconnect and retry once
                if (counter > 1 && e.getResponse() != null && e.getResponse().getStatus() == 403) {
                    RestApi.getInstance().reconnect();
                } else {
                    // throw on
                    throw e;
                }
            }
            counter--;
        } while (counter > 0);

        // Replaces the whole cached map for all groups, whatever group id was requested.
        mAgent.getState().put("groupDetails", response);

        String groupId;
        if (mRequest == null) {
            groupId = null; // get detailed info for all groups
        } else {
            groupId = mRequest.getGroupId(); // get detailed info for the given group
        }
        // A null group id means the refresh stands for all groups.
        mResponse.setGroupId(groupId);
    }

    public static class Request extends AgentRequest {
        private String mGroupId;
        /**
         * 0 means no timestamp was set, and runAgent then uses the current time.
         */
        private long mTime = 0;

        public Request() {
            this(null);
        }

        public Request(String groupId) {
            mGroupId = groupId;
        }

        public String getGroupId() {
            return mGroupId;
        }

        public void setGroupId(String groupId) {
            mGroupId = groupId;
        }

        /** Specify a timestamp */
        public Request setTime(long time) {
            mTime = time;
            // Returning this lets the call be chained, as in new Request(id).setTime(t).
            return this;
        }

        public long getTime() {
            return mTime;
        }
    }

    public static class Response extends AgentResponse {
        private String mGroupId;

        public Response() {
            this(null);
        }

        public Response(String groupId) {
            mGroupId = groupId;
        }

        public String getGroupId() {
            return mGroupId;
        }

        public void setGroupId(String groupId) {
            mGroupId = groupId;
        }
    }
}
