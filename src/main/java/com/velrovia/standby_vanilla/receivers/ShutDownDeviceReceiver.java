/*
 * Reports the user as not present at a shutdown location when the broadcast arrives. The REST call
 * runs on a new thread because onReceive runs on the main thread, where blocking network calls are
 * not allowed. A successful call is followed by a presence log event on the bus; a 403 error
 * triggers a reconnect before the single retry.
 */
package com.velrovia.standby_vanilla.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velrovia.standby_vanilla.events.logevents.PresenceAppLogEvent;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.rest.StandByRestService;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.GetUserInfo;

import java.util.List;

import retrofit.RetrofitError;

public class ShutDownDeviceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
        Thread updatePresenceAtShutDown = new Thread (){
            public void run(){
               updatePresenceLocation(context);
            }
        };

        updatePresenceAtShutDown.start();
	}

    private void updatePresenceLocation(Context context){
        GetUserInfo info = new GetUserInfo(context);

        String postfix = "";
        String LOCATION_NAME ="SHUTDOWN";
        if (info.getUsername() != null && !info.getUsername().equals("")) {
            postfix = info.getUsername();
            // With username u1 the location name becomes u1_SHUTDOWN; a null or empty username
            // leaves plain SHUTDOWN.
            LOCATION_NAME = postfix + "_" + LOCATION_NAME;
        }
        List<Boolean> result = null;
        // At most two calls are made: a call that returns, or a null service, reaches break after
        // one try; a RetrofitError lowers tries from 2 to 1 and loops once more, and a second
        // error ends the loop at 0.
        int tries = 2;
        do {
            try {
                StandByRestService service = RestApi.getInstance().getStandByApi();
                if (service != null) {
                    result = service.setLocationPresenceByLocationName(false, "", "", LOCATION_NAME);
                }

                // The log event is posted only when the server returns a list whose first element
                // is true.
                if (result != null && result.get(0)) {
                    BusProvider.getBus().post(new PresenceAppLogEvent()
                            .setPresenceResultStatus(null)
                            .setPresenceLocationType("major")
                            .setPresenceMode("auto")
                            .setPresenceType("shut down device")
                            .setPresencePresence(false)
                            .setPresenceLocation(null)
                            .setText("Update..."));
                }
                break;
            } catch (RetrofitError e) {
                // The reconnect happens only on the first failure, while tries is still 2; other
                // errors retry without reconnecting.
                if (tries > 1 && e.getResponse() != null && e.getResponse().getStatus() == 403) {
                    // Reconnect only when 403 is returned and still more than one try remaining
                    RestApi.getInstance().reconnect();
                }
            }
        } while (--tries > 0);
    }
}
