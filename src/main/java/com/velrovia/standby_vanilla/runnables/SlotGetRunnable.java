/*
 * Returns the slot list cached in the agent state under "allslots", which
 * SlotRefreshRunnable.process writes, without any network call.
 */
package com.velrovia.standby_vanilla.runnables;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.backend_entities.timeline.Slot;
import com.velrovia.standby_vanilla.jackson.TypeUtil;
import com.velrovia.standby_vanilla.service.StandByService;

import java.util.List;

public class SlotGetRunnable extends AgentRunnable<SlotGetRunnable.Request, SlotGetRunnable.Response> {

    public SlotGetRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() {

        // The anonymous TypeUtil subclass passes the full List<Slot> type, so the state lookup can
        // return typed elements rather than raw maps.
        List<Slot> slotList = mAgent.getState().get("allslots", new TypeUtil<List<Slot>>() {});

        mResponse.setSlots( slotList );

    }


    // Request
    public static class Request extends AgentRequest {

    }

    /* (Custom) response */
    public static class Response extends AgentResponse {

        List<Slot> mSlots;

        public List<Slot> getSlots() { return mSlots; }
        public void setSlots(List<Slot> slots) { mSlots = slots; }

    }


}
