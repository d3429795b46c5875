/*
 * Builds a list of root location groups that have a location identifier, as pairs of group name
 * and identifier uuid, and uses it to start or stop the Meridian beacon scan service. runAgent
 * fetches groups and identifiers through the REST API and reconnects after a 403 on the first
 * attempt. A RetrofitError is caught rather than rethrown, so after two failed attempts the list
 * can still be empty. autoSetupMeridianId then looks up the locally configured presence location
 * in that list. On a match it writes name, id and API token to the default shared preferences and
 * starts the service; with no match it logs and stops the service. The list is also returned in
 * the response.
 */
package com.velrovia.standby_vanilla.runnables;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.events.logevents.PresenceAppLogEvent;
import com.velrovia.standby_vanilla.model.LocationGroups;
import com.velrovia.standby_vanilla.model.LocationIdentifier;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.rest.StandByRestService;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.StringsPair;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import retrofit.RetrofitError;

public class MeridianLocationsRunnable extends AgentRunnable<MeridianLocationsRunnable.Request, MeridianLocationsRunnable.Response> {

    public MeridianLocationsRunnable(
            MobileAgent agent,
            Request request,
            Response response, StandByService service) {
        super(agent, request, response, service);
    }



    @Override
    public void runAgent() throws Throwable {

        List<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();


        // Filled inside the retry loop and read afterwards, whether or not the REST calls
        // succeeded.
        ArrayList<StringsPair<String, String>> meridianLocationsList = new ArrayList<>();

        // Try twice: on a 403 response reconnect before the second attempt.
        // Other errors are not thrown; the request is simply attempted again.
        int tryCount = 2;

        // A 403 while tryCount is 2 reconnects and loops once more. Any other RetrofitError, or
        // any error on the second pass, is swallowed, and the loop ends with tryCount at 0.
        do {
            try {

                // Create API instance
                StandByRestService standByApi = RestApi.getInstance().getStandByApi();

                // Get list of location groups
                LocationGroups[] locationGroups = standByApi.getLocationGroups();

                // Copies the array into a mutable list so it can be sorted using LocationGroups'
                // own ordering.
                ArrayList<LocationGroups> list = new ArrayList<LocationGroups>(Arrays.asList(locationGroups));
                // Sort location groups
                Collections.sort(list);

                // Collects names of top-level groups only; a group counts as root when its parent
                // name is null.
                ArrayList<String> rootGroups = new ArrayList<String>();

                // Loop through all groups and extract only those which have no parent
                for (LocationGroups group : list) {
                    String name = group.getName();
                    if (group.getParent_name() == null) {
                        rootGroups.add(name);
                    }
                }


                // Get list of location identifiers
                List<LocationIdentifier> locationIdentifiers = standByApi.getLocationIdentifiers();

                // Loop through all location identifiers, and extract only
                // those whose group is part of our group list
                for (LocationIdentifier identifier : locationIdentifiers) {

                    // Identifiers without a uuid are skipped, because the uuid becomes the pair's
                    // second value and is later saved as the selected location id. Duplicate
                    // location names produce duplicate pairs.
                    if (identifier.getUuid() != null) {


                        // Check if the location name is one of the root groups
                        if (rootGroups.contains(identifier.getLocationName()))
                            meridianLocationsList.add(new StringsPair(identifier.getLocationName(), identifier.getUuid()));

                    }
                }


                break;
            } catch (RetrofitError e) {
                // Reconnect if a new login is needed

                if (tryCount > 1
                        && e.getResponse() != null
                        && e.getResponse().getStatus() == 403
                        || tryCount > 1
                        && e.getResponse() != null
                        && e.getResponse().getStatus() == 403) {
                    // Only reached on the first attempt, so at most one reconnect happens per run.
                    RestApi.getInstance().reconnect();
                }

            }

        } while (--tryCount > 0);


        Context context = this.mService.getApplicationContext();
        // Runs after the loop even when the list is empty, which stops the service whenever a
        // local presence location is configured.
        autoSetupMeridianId(meridianLocationsList, context);


        this.mResponse.setResult(meridianLocationsList);
    }


    /**
     * Matches the "presence_local_location" preference against the pair names. An empty preference
     * means no local location is configured, and the service is neither started nor stopped.
     */
    private void autoSetupMeridianId(ArrayList<StringsPair<String, String>> result, Context context) {

        /** SharedPreferences to save and load settings */
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        AppSettings appSettings = new AppSettings(context);

        String presenceLocalLocation = preferences.getString("presence_local_location",
                "");

        if (presenceLocalLocation.equals("")) return;
        else {

            String meridianId = "";
            String meridianName = "";

            if (result != null) {

                // The loop does not stop at a match, so when names repeat the last matching pair's
                // uuid wins.
                for (StringsPair<String, String> meridianLocation : result) {
                    if (meridianLocation.first.equals(presenceLocalLocation)) {
                        meridianName = meridianLocation.first;
                        meridianId = meridianLocation.second;
                    }
                }

                // Either value being empty means no pair matched. For example, if the preference
                // is "Office" and no pair is named "Office", meridianId stays "" and this branch
                // logs and stops the service.
                if (meridianId.equals("") || meridianName.equals("")) {

                    // log error to crashlytics and error event
                    PresenceAppLogEvent presenceAppLogEvent = (PresenceAppLogEvent) new PresenceAppLogEvent()
                            .setText("No Meridian locations found to display, Meridian service will not start");
                    BusProvider.getBus().post(presenceAppLogEvent);
                    FirebaseCrashlytics.getInstance().log("No Meridian locations found to display, Meridian service will not start");
                    context.stopService(new Intent(context, StandByService.meridianBeaconScanService));

                } else {
                    // commit() writes synchronously, so the id, name and token are stored before
                    // the scan service is started below.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("SELECTED_LOCATION_ID", meridianId);
                    editor.putString("SELECTED_LOCATION_NAME", meridianName);
                    // The token is copied from AppSettings into the default preferences under
                    // "APITKN".
                    editor.putString("APITKN", appSettings.getStringSetting("meridian_api_token"));
                    editor.commit();
                    // Start the Meridian beacon scan service
                    context.startService(new Intent(context, StandByService.meridianBeaconScanService));
                }

            }
        }


    }


    public static class Request extends AgentRequest {
        public Request() { }
    }

    public static class Response extends AgentResponse {

        /**
         * Pairs of group name and identifier uuid, set once per run.
         */
        private ArrayList<StringsPair<String, String>> result;

        public void setResult(ArrayList<StringsPair<String, String>> result) {
            this.result = result;
        }

        public ArrayList<StringsPair<String, String>> getResult() {
            return result;
        }
    }
}
