/*
 * Asks the server which groups would run short if the requested slot were applied, and counts
 * them. runAgent converts the slot's second-based times to milliseconds, maps its state index to a
 * label, sends "weekly" or "once" according to its repeat flag, and retries once after a 403. The
 * returned monitor list goes through processShortagesData. The response carries the raw data, the
 * shortage count and the slot, so callers can act on it afterwards.
 */
package com.velrovia.standby_vanilla.runnables;

import android.util.Log;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.model.Slot_Old;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.AgendaStates;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class ShortagePrecheckRunnable extends AgentRunnable<ShortagePrecheckRunnable.Request, ShortagePrecheckRunnable.Response> {

    public ShortagePrecheckRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Exception {

        ArrayList< Map<String, Object> > data = new ArrayList<Map<String, Object>>();

        // The slot must be set on the request. Its start and end are in seconds, and its value is
        // an AgendaStates index.
        Slot_Old slot = mRequest.getSlot();
        String label = AgendaStates.getStateByIndex(slot.getValue()).mLabel;
        String repeat = (slot.getRepeat() == 1) ? "weekly" : "once";

        // Try twice using the restApi that will reconnect if needed
        int repeatCount = 2;
        // Same two-attempt pattern: a 403 on the first try reconnects and retries, and any later
        // or other error is rethrown.
        do {
            try {
                data = RestApi.getInstance().getStandByApi().getShortagePrecheck( mRequest.getUuid(), slot.getStart() * 1000L , slot.getEnd() * 1000L, label, repeat);
                repeatCount = 0;
            } catch ( RetrofitError ex ) {

                if ( repeatCount > 1 && ex.getResponse() != null && ex.getResponse().getStatus() == 403 ) {
                    RestApi.getInstance().reconnect();

                } else {
                    throw ex;

                }

            }

        } while ( --repeatCount > 0 );

        // Returning for later reference..
        mResponse.setData(data);
        // The count is taken against the current clock, not the slot's start.
        mResponse.setShortageCount( processShortagesData(data) );

        mResponse.setSlot(slot);

    }

    /**
     * Counts distinct groups whose monitor reports a changed, non-zero availability within five
     * minutes of now. Each datum must have "at" in milliseconds, plus "before" and "after". All
     * three are parsed from their string form, so numbers and numeric strings both work. Example:
     * two in-window monitors for group "A" with before 3 and after 2, plus one for "B" with before
     * 2 and after 2, give 1.
     */
    public static int processShortagesData (List<Map<String, Object>> data) {

        // We will use a hashset to track shortages on groups and not quantity
        HashSet<String> shortageGroups = new HashSet<String>();

        // So we can use compartMillis to monitor events happening 'now'
        long nowMillis = System.currentTimeMillis();
        // 5 * 60 * 1000 = 300000 ms, so the accepted window is 10 minutes wide, centred on now.
        long halfTenMinutes = 5 * 60 * 1000;
        long compartMillisBefore = nowMillis - halfTenMinutes;
        long compartMillisAfter = nowMillis + halfTenMinutes;

        // Loop the service shortage data
        for (Map<String, Object> datum : data) {

            // Skip if the monitored event is outside our 'now' compartment
            long startTime = Long.valueOf(datum.get("at").toString());
            // The bounds are inclusive: an "at" exactly five minutes away still counts.
            if (startTime < compartMillisBefore || startTime > compartMillisAfter) {

                Log.w("ShortagePreCheck", "Skipped monitor since it's not monitoring 'now': " + datum.toString());
                continue;  // Ignore this monitor

            }

            // Skip monitors that cover more than one group
            @SuppressWarnings("unchecked")
            List<String> groups = (List<String>) datum.get("groups");
            // A monitor with no "groups" entry is not skipped here, but it adds nothing to the
            // count further down.
            if (groups != null && groups.size() > 1) {
                Log.w("ShortagePreCheck", "Skipped monitor since it's a som service monitor: " + datum.toString());
                continue;
            }

            // Shortage calculation
            int before = Integer.valueOf(datum.get("before").toString());
            int after = Integer.valueOf(datum.get("after").toString());

            // Shortage means there's a change in availability, and the current count is greater than 0
            if (before != after && after > 0) {

                // The size check and this test keep the rule: before 0 and after 0 is not a
                // shortage, and neither is before 0 and after 3.
                Log.w("ShortagePreCheck", "Shortage detected for monitor: " + datum.toString());

                // monitor -> groups -> groupNames
                // meaning -> monitor[groups][0]
                if (groups != null && !groups.isEmpty()) {
                    // Only the first group is recorded. The set collapses repeated monitors for
                    // the same group into one count.
                    shortageGroups.add(groups.get(0));
                }

            }

        }

        // Return
        return shortageGroups.size();

    }

    /**
     * Built by chaining setUuid and setSlot, since both return this.
     */
    public static class Request extends AgentRequest {

        private String _uuid = null;
        private Slot_Old _slot = null;
        private Slot_Old _mOldSlot = null;
        private boolean _mIsNew = false;

        public Request setUuid(String uuid) { _uuid = uuid; return this; }
        public String getUuid() { return _uuid; }

        public Request setSlot(Slot_Old slot) { _slot = slot; return this; }
        public Slot_Old getSlot() { return _slot; }

    }

    public static class Response extends AgentResponse {

        ArrayList< Map<String, Object> >  mData = null;
        /**
         * Raw Class holding a page reference for the caller. runAgent never sets it, nor the
         * old-slot and is-new fields.
         */
        Class pageToCheck = null;
        Slot_Old mSlot = null;
        Slot_Old mOldSlot = null;
        boolean mIsNew = false;
        int _shortageCount = 0;

        public Response setPageToCheck(Class clazz) { pageToCheck = clazz; return this; }
        public Class getPageToCheck() { return pageToCheck; }

        public void setData(ArrayList< Map<String, Object> >data) { mData = data; }
        public ArrayList< Map<String, Object> > getData() { return mData; }

        public void setSlot(Slot_Old slot) { mSlot = slot; }
        public Slot_Old getSlot() { return mSlot; }

        public Response setOldSlot(Slot_Old oldSlot) { mOldSlot = oldSlot; return this; }
        public Slot_Old getOldSlot() { return mOldSlot;}

        public Response setIsNew(boolean isNew) { mIsNew = isNew; return this; }
        public boolean getIsNew() { return mIsNew; }

        public void setShortageCount(int shortageCount) { _shortageCount = shortageCount; }
        public int getShortageCount() { return _shortageCount; }

    }

}
