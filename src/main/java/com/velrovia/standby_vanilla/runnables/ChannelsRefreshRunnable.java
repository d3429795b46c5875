/*
 * Fetches the channel list from the StandBy REST API and returns it in the response. It then saves
 * the address of the first "broadsoft" channel and of the first "conference" channel into the
 * default shared preferences. The REST call is retried once, after a reconnect, when the server
 * answers 403; any other failure propagates out of runAgent. The keys "CHANNEL_PHONE" and
 * "CHANNEL_PHONE_CONFERENCE" are written only when a matching channel with an address is found, so
 * otherwise an earlier value stays in place.
 */
package com.velrovia.standby_vanilla.runnables;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.RetrofitError;

public class ChannelsRefreshRunnable extends AgentRunnable<ChannelsRefreshRunnable.Request, ChannelsRefreshRunnable.Response> {

    public ChannelsRefreshRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    public static class Request extends AgentRequest {
    }

    public static class Response extends AgentResponse {

        /**
         * Holds the list exactly as received from the API; it stays null until runAgent reaches
         * setData, so a failed fetch leaves it null.
         */
        List<HashMap<String, String>> mData = null;

        public void setData(List<HashMap<String, String>> data) {
            mData = data;
        }

        public List<HashMap<String, String>> getData() {
            return mData;
        }
    }

    @Override
    public void runAgent() throws Exception {
        List<HashMap<String, String>> channels = new ArrayList<HashMap<String, String>>();

        // Counts attempts: a success sets it to 0 so the pre-decrement ends the loop. A first 403
        // leaves it at 2, reconnects, and the decrement to 1 allows one more call. On that second
        // call retries is 1, so any error, a 403 included, is rethrown. Example: a 403 followed by
        // a success makes two calls and ends with retries at -1.
        int retries = 2;
        do {
            // retry on auth problems
            try {
                channels = RestApi.getInstance().getStandByApi().getChannels();
                // stop
                retries = 0;
            } catch (RetrofitError e) {
                // 403 signals an auth problem: reconnect and retry once
                if (retries > 1 && e.getResponse() != null && e.getResponse().getStatus() == 403) {
                    RestApi.getInstance().reconnect();
                } else {
                    // throw on
                    throw e;
                }
            }
        } while (--retries > 0);

        // The full list is returned unfiltered, including channels that have no adapterType.
        mResponse.setData(channels);

        // read channel data
        boolean adapterTypePhone_found = false;
        // Each flag keeps only the first matching channel of its type, and later channels with the
        // same adapterType are ignored; a channel can match both checks only if it has both types,
        // which the equals tests rule out.
        boolean adapterTypeDummyPhone_found = false;

        for (HashMap<String, String> channel : channels) {
            if (channel.containsKey("adapterType")) {
                if (channel.get("adapterType").toString().equals("broadsoft") && channel.containsKey("address") && !adapterTypePhone_found) {
                    String phone = channel.get("address");

                    // display some info in the log so we know if it worked
                    Log.w("CHANNELS", "Found phone number: " + phone);

                    // store it in shared preferences
                    SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(mService.getBaseContext()).edit();
                    prefsEditor.putString("CHANNEL_PHONE", phone);
                    // commit writes synchronously, so the number is stored before runAgent moves
                    // on to the next channel.
                    prefsEditor.commit();

                    // stop!
                    adapterTypePhone_found = true;
                }
                if (channel.get("adapterType").toString().equals("conference") && channel.containsKey("address") && !adapterTypeDummyPhone_found) {
                    String phone = channel.get("address");

                    // display some info in the log so we know if it worked
                    Log.w("CHANNELS", "Found conference phone number: " + phone);

                    // store it in shared preferences
                    SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(mService.getBaseContext()).edit();
                    prefsEditor.putString("CHANNEL_PHONE_CONFERENCE", phone);
                    prefsEditor.commit();

                    // stop!
                    adapterTypeDummyPhone_found = true;
                }
            }
        }
    }
}
