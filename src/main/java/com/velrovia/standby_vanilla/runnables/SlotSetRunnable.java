/*
 * Writes one agenda slot to the server, first blanking out the time it replaces. runAgent compares
 * the request's insert range with the slot's new times. A changed one-off slot clears the whole
 * range, starting no earlier than now. A weekly slot clears only the parts of the range before and
 * after its new times. Then the labelled slot is sent. Every write goes through setSlot, which
 * retries once after a 403, and a false result aborts with an exception.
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

import retrofit.RetrofitError;

public class SlotSetRunnable extends AgentRunnable<SlotSetRunnable.Request, SlotSetRunnable.Response> {

    public SlotSetRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Throwable {

        // Get the slot from the request(s)
        Slot_Old slot = mRequest.getSlot();
        // Insert start and end are in milliseconds, unlike the slot's seconds. A value of 0 or
        // less on either skips all clearing below.
        long insertStart = mRequest.getStart();
        long insertEnd = mRequest.getEnd();

        // Scaled to milliseconds so they compare directly with the insert range and the clock.
        long currentStartTime = slot.getStart() * 1000L;
        long currentEndTime = slot.getEnd() * 1000L;
        // getStateByIndex must find the slot's value, or reading mLabel fails.
        String label = AgendaStates.getStateByIndex(slot.getValue()).mLabel;
        String repeat = (slot.getRepeat() == 1) ? "weekly" : "once";

        long sm = System.currentTimeMillis();

        if (insertStart > 0 &&
                insertEnd > 0) {

            // Edit the 'once' type && only if time has changed (a new or edited 'weekly' should
            // never mess with the 'once' time slot
            if (repeat.equals("once") && (insertStart != currentStartTime || insertEnd != currentEndTime)) {

                // Only the start is clamped. Example: an insert range of 08:00–10:00 edited at
                // 09:00 clears 09:00–10:00.
                if (insertStart < sm) {
                    Log.w("Timeslot", "Dont overwrite the past, use NOW as start");
                    insertStart = sm;
                }

                Log.w("Timeslot", "Insert noplanning block on WHOLE old timeslot (start: " + insertStart + " end:" + insertEnd + ")");
                // An empty label with "once" is sent to blank the old range before the new slot is
                // written.
                if (!setSlot(insertStart, insertEnd, "", "once")) {
                    throw new Exception("stateAgent.setSlot returned false");
                }

            }

            // Treat start and end differently

            // BEFORE
            if (repeat.equals("weekly") && insertStart < currentStartTime) {
                Log.w("Timeslot", "Insert noplanning block BEFORE new slot (start: " + insertStart + " end:" + currentStartTime + ")");
                // Example weekly: new 10:00–12:00, insert 09:00–13:00 clears 09:00–10:00 here and
                // 12:00–13:00 below. The min stops the cleared span from passing insertEnd when
                // the slot lies entirely after it.
                if (!setSlot(insertStart, Math.min(currentStartTime, insertEnd), "", repeat)) {
                    throw new Exception("stateAgent.setSlot returned false");
                }
            }

            // AFTER
            if ( repeat.equals("weekly") && currentEndTime < insertEnd ) {
                Log.w("Timeslot", "Insert noplanning block AFTER new slot (start: "+currentEndTime+" end:"+insertEnd+")");
                // The max mirrors the BEFORE case, so the cleared span never starts before
                // insertStart.
                if (!setSlot(Math.max(currentEndTime, insertStart), insertEnd, "", repeat)) {
                    throw new Exception("stateAgent.setSlot returned false");
                }
            }


        }


        // The labelled slot is sent after every clearing write.
        if (!setSlot(currentStartTime, currentEndTime, label, repeat)) {
            throw new Exception("stateAgent.setSlot returned false");
        }


        // Return results
        mResponse.setShowCrouton( ((Request)mRequest).mShowCrouton );
        // Duration in seconds divided down to whole hours: 5400 s gives 1, because the long
        // division truncates before rounding.
        mResponse.setHours(Math.round((slot.getEnd() - slot.getStart()) / 60L / 60L));

    }


    /**
     * Returns the server's boolean. A 403 on the first attempt reconnects and retries once, and
     * any other RetrofitError propagates to runAgent.
     */
    public boolean setSlot(long start, long end, String label, String repetition) throws Exception {

        System.out.println("[REST API] setSlot: " + start + " - " + end + " - " + label + " - " + repetition);

        // Try twice using the restApi that will reconnect if needed
        int repeat = 2;
        boolean result = false;
        do {
            try {
                result = RestApi.getInstance().getStandByApi().setSlot(start, end, label, repetition);
                repeat = 0;
            } catch ( RetrofitError ex ) {

                if ( repeat > 1 && ex.getResponse() != null && ex.getResponse().getStatus() == 403 ) {
                    RestApi.getInstance().reconnect();

                } else {
                    throw ex;

                }

            }

        } while ( --repeat > 0 );

        return result;

    }

    /* (Custom) request */
    public static class Request extends AgentRequest {

        /**
         * The slot's times are in seconds, while mStart and mEnd are in milliseconds.
         */
        private Slot_Old mSlot;
        private long mStart;
        private long mEnd;

        /**
         * Only copied through to the response for the caller to read.
         */
        private boolean mShowCrouton;

        public Request(Slot_Old slot, long start, long end) {
            this(slot, start, end, false);
        }

        public Request(Slot_Old slot, long start, long end, boolean showCrouton) {
            mSlot = slot;
            mStart = start;
            mEnd = end;

            mShowCrouton = showCrouton;
        }

        public Slot_Old getSlot() { return mSlot; }
        public long getStart() { return mStart; }
        public long getEnd() { return mEnd; }

        public boolean getShowCrouton() { return mShowCrouton; }

    }

    /* (Custom) response */
    public static class Response extends AgentResponse {

        private boolean mShowCrouton;

        private int mHours;

        public void setShowCrouton(boolean showCrouton) { mShowCrouton = showCrouton; }

        public void setHours(int hours) { mHours = hours; }

        public boolean getShowCrouton() { return mShowCrouton; }

        /**
         * Returns the whole-hour count from setHours, widened to float.
         */
        public float getHours() { return mHours; }

        public float getHoursAsFloat() { return Float.valueOf(mHours); }

    }

}
