/*
 * Reloads the agenda for the next seven days from the server and rebuilds local slot storage and
 * agent state from it. runAgent computes a window from local midnight today, fetches the combined
 * slots with one reconnect-and-retry on 403, then hands them to process. process replaces the
 * stored slots, fills gaps between known-state slots with index-2 blocks, and stores the raw list
 * as "allslots". It also stores the slot or gap covering now as "currentslot", with a window-wide
 * placeholder as fallback.
 */
package com.velrovia.standby_vanilla.runnables;

import android.util.Log;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.backend_entities.timeline.Slot;
import com.velrovia.standby_vanilla.data_deprecated.Storage;
import com.velrovia.standby_vanilla.jackson.JOM;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.AgendaStates;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import retrofit.RetrofitError;

public class SlotRefreshRunnable extends AgentRunnable<SlotRefreshRunnable.Request, SlotRefreshRunnable.Response> {

    /**
     * Storage passed in by the caller. process truncates and refills it on every run.
     */
    Storage mStorage;

    public SlotRefreshRunnable(MobileAgent agent, Request request, Response response, StandByService service, Storage storage) {
        super(agent, request, response, service);

        mStorage = storage;
    }

    @Override
    public void runAgent() throws Throwable {

        // Clearing the time fields gives today's local midnight, so the window always starts at
        // the day boundary, even if run mid-day.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        long startTime = calendar.getTimeInMillis();
        long start = startTime - 0L;
        // 7 * 24 * 60 * 60 * 1000 = 604800000 ms, so end is midnight seven days later (DST shifts
        // aside, the span is a fixed millisecond count).
        long end   = startTime + (7L * 24L * 60L * 60L * 1000L);

        Log.d("SlotRefreshRunnable", "getting " + start + ", " + end);

        List<Slot> value = new ArrayList<>();

        // Retrieve the slots from the server
        // Repeat once on error 403
        int repeat = 2;
        do {

            try {
                value = RestApi.getInstance().getStandByApi().getSlotsCombined(start, end);
                repeat = 0;

            } catch ( RetrofitError ex ) {

                if ( repeat > 1 && ex.getResponse() != null && ex.getResponse().getStatus() == 403 ) {
                    RestApi.getInstance().reconnect();

                } else {
                    throw ex;

                }

            }

        } while ( --repeat > 0 );


        SlotRefreshRunnable.process(start, end, value, mStorage, mAgent);

    }


    /**
     * start, end and the Slot times are in milliseconds, while storage takes seconds. Slots are
     * expected in start order, since each gap is measured from the previous kept slot's end. The
     * list is stored unfiltered under "allslots", entries with unknown labels included.
     */
    public static final void process(long start, long end, List<Slot> value,
                                     Storage storage, MobileAgent agent) throws Exception {

        long now = System.currentTimeMillis();

        // Truncating first means storage reflects only this response. If a later step throws,
        // storage stays partly filled.
        storage.truncateSlots();

        long previousEnd = -1;
        boolean currentSetByServer = false;

        if (value.size() == 0) {
            // With no server slots, the whole window becomes a single index-2 block with repeat 0.
            storage.insertSlot(start / 1000, end / 1000, 2, 0);

            // also store in state
            if (start <= now && end >= now) {
                currentSetByServer = true;
                Slot s = new Slot();
                s.setStart(start);
                s.setEnd(end);
                s.setValue("");
                agent.getState().put("currentslot", s);
            }

        } else {
            long currentStartTime = -1;
            long currentEndTime = -1;

            // loop all, filter out unknown states, fill holes
            ObjectMapper jsonMapper = JOM.getInstance();
            // previousEnd moves only for slots with a known state, so an unknown-state slot is
            // treated as part of the gap around it.
            for (Slot entry : value) {

                String label = "";

                int repeat = 0;

                // Each value is JSON: an "event" key means a one-off slot (repeat 0), and
                // otherwise a "weekly" key is read and repeat becomes 1.
                JsonNode slotValue = jsonMapper.readTree(entry.getValue());
                if (slotValue.has("event")) {
                    label = slotValue.get("event").textValue();
                } else {
                    label = slotValue.get("weekly").textValue();
                    repeat = 1;
                }
                AgendaStates.State state = AgendaStates.getStateByLabel(label);
                // Unknown labels are logged and dropped from storage and from the current-slot
                // check.
                if (state == null) {
                    // ignore unknown state
                    Log.d("whoopsy", "unknown state " + label);

                } else {

                    // Both ends are kept in milliseconds here and converted to seconds only for
                    // storage.
                    currentStartTime = entry.getStart();
                    currentEndTime = entry.getEnd();

                    // check if now is between current start and current end
                    if (currentStartTime <= now && currentEndTime >= now) {
                        currentSetByServer = true;
                        agent.getState().put("currentslot", entry);

                    } else {
                        // When now falls in the gap before this slot, that gap becomes
                        // "currentslot". previousEnd is in seconds, so it is scaled back to
                        // milliseconds. The check previousEnd >= 0 skips the first kept slot,
                        // which has no gap before it.
                        long rstart = previousEnd * 1000L;
                        long rend   = currentStartTime;
                        if (previousEnd >= 0 && rstart <= now && rend >= now) {
                            currentSetByServer = true;
                            Slot s = new Slot();
                            s.setStart(rstart);
                            s.setEnd(rend);
                            s.setValue("");
                            agent.getState().put("currentslot", s);
                        }

                    }

                    long itemStart = currentStartTime / 1000L;
                    long itemEnd   = currentEndTime / 1000L;
                    // Gaps larger than one second are stored as index-2 blocks. Example:
                    // previousEnd 3600 and a start of 7200000 ms give itemStart 7200, so the hole
                    // 3600..7200 is inserted. A gap of exactly one second is left unfilled.
                    if (previousEnd >= 0 && itemStart - previousEnd > 1) {
                        // insert the hole
                        storage.insertSlot(previousEnd, itemStart, 2, 0);

                        long rstart = previousEnd * 1000L;
                        long rend   = itemEnd;
                        Slot s = new Slot();
                        s.setStart(rstart);
                        s.setEnd(rend);
                        s.setValue("");
                    }

                    // The slot itself is stored after its preceding hole, so rows are inserted in
                    // time order.
                    storage.insertSlot(itemStart, itemEnd, state.mIndex, repeat);
                    previousEnd = itemEnd;
                }
            }

        }

        // The placeholder with an empty value covers the whole window when no slot or gap
        // contained now, including now falling before the first kept slot or after the last.
        if (!currentSetByServer) {
            Slot s = new Slot();
            s.setStart(start);
            s.setEnd(end);
            s.setValue("");
            agent.getState().put("currentslot", s);
        }

        agent.getState().put("allslots", value);
    }

    /* (Custom) request */
    public static class Request extends AgentRequest {

    }

    /* (Custom) response */
    public static class Response extends AgentResponse {

        public Response() {
            this(null);
        }

        public Response(Throwable error) {
            super(error);
        }

    }

}
