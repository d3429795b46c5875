/*
 * Fetches an access token for voice calls from the REST API and stores the first returned entry in
 * the Response object. Either way it posts a log event on the bus for the "Push to talk" screen.
 * On a null or empty list the response token stays unset, and a Crashlytics breadcrumb records the
 * failure.
 */
package com.velrovia.standby_vanilla.runnables;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.events.logevents.VoipAppLogEvent;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

public class TwilioTokenRetrieveRunnable extends AgentRunnable<TwilioTokenRetrieveRunnable.Request, TwilioTokenRetrieveRunnable.Response> {
    /**
     * Holds the same value passed to the response; it is written only by runAgent and is not read
     * elsewhere in this class.
     */
    private String accessToken;

    public TwilioTokenRetrieveRunnable(MobileAgent agent, TwilioTokenRetrieveRunnable.Request request, TwilioTokenRetrieveRunnable.Response response, StandByService service) {
        super(agent, request, response, service);
    }

    @Override
    public void runAgent() throws Throwable {


        // Nothing is caught here, so any exception from the API call propagates out of runAgent,
        // which declares Throwable.
        List<String> tokens = RestApi.getInstance().getStandByApi().twilioToken();

        if (tokens != null && tokens.size() > 0) {

            // Only the first entry is used; any further tokens in the list are ignored.
            this.accessToken = tokens.get(0);
            this.mResponse.setToken(this.accessToken);

            BusProvider.getBus().post(new VoipAppLogEvent().setScreen("Push to talk").setText("VoiP: AccessToken received"));

        } else {

            // In this branch the response token keeps its previous value, which is null unless set
            // earlier.
            BusProvider.getBus().post(new VoipAppLogEvent().setScreen("Push to talk").setText("VoiP: AccessToken get failed"));

            // Log exception/error.
            FirebaseCrashlytics.getInstance().log("voip_token_failed");
        }
    }

    public static class Request extends AgentRequest {
        public Request() {
            super();
        }
    }

    public static class Response extends AgentResponse {
        String accessToken;

        public void setToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public String getToken() {
            return this.accessToken;
        }
    }
}
