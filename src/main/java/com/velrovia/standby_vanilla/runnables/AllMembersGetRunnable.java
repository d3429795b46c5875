/*
 * Downloads the full member list from the backend and returns it raw in the Response. It also
 * caches a slimmed copy holding each member's uuid and name as JSON in the default
 * SharedPreferences under "all_users_names". The fetch and the save share one try block inside the
 * usual loop, which reconnects and retries once on HTTP 403.
 */
package com.velrovia.standby_vanilla.runnables;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.model.User;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.RetrofitError;

public class AllMembersGetRunnable extends AgentRunnable<AllMembersGetRunnable.Request, AllMembersGetRunnable.Response> {
    public static final String TAG = AllMembersGetRunnable.class.getCanonicalName();

    public AllMembersGetRunnable(MobileAgent agent, Request request, Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Throwable {
        int tries = 2;
        List<HashMap<String, Object>> members = new ArrayList<>();

        do {
            try {
                members = RestApi.getInstance().getStandByApi().getAllMembers();

                // Save all users in shared preferences
                ArrayList<User> allUsers = new ArrayList<>();
                // Members missing either uuid or name are left out; the kept ones become Users
                // with only id and display name set.
                for (HashMap<String, Object> map : members) {
                    if (map.containsKey("uuid") && map.containsKey("name")) {
                        String id = map.get("uuid").toString();
                        String displayName = map.get("name").toString();

                        allUsers.add(new User(id, displayName, null, null, null));
                    }
                }

                final SharedPreferences sharedSettings = PreferenceManager.getDefaultSharedPreferences(mService.getBaseContext());
                SharedPreferences.Editor sharedSettingsEditor = sharedSettings.edit();

                Gson gson = new Gson();
                sharedSettingsEditor.putString("all_users_names", gson.toJson(allUsers));
                // commit writes synchronously on this thread, and the JSON replaces any earlier
                // list as a whole.
                sharedSettingsEditor.commit();

                tries = 0;

            } catch (RetrofitError e) {
                // Only a 403 on the first attempt is retried; any other RetrofitError, or a second
                // failure, leaves runAgent with the exception.
                if (tries > 1 && e.getResponse() != null && e.getResponse().getStatus() == 403) {
                    RestApi.getInstance().reconnect(); // e.g. RetrofitError: 403 FORBIDDEN shall cause a reconnect
                } else {
                    throw e;
                }
            }
        } while (--tries > 0);

        // Set only when the loop finishes without throwing, so it holds the list from the
        // successful call.
        mResponse.setResult(members);
    }

    public static class Request extends AgentRequest {
        public Request() {}
    }

    public static class Response extends AgentResponse {
        /**
         * The raw member maps as returned by the API; null until setResult runs.
         */
        List<HashMap<String, Object>> mResult;

        public Response() {
            super();
        }

        public void setResult(List<HashMap<String, Object>> result) {
            mResult = result;
        }

        public List<HashMap<String, Object>> getResult() {
            return mResult;
        }

    }
}
