/*
 * Fetches the user's current presence from the backend and overwrites the locally stored presence
 * with it. Off the main thread, runAgent first waits up to about 20 seconds while a
 * shared-preference timestamp shows another update being sent. It then calls the API, allowing one
 * cookie renewal on a 403. The returned map is reduced to mode, present state, location, major id
 * and minor name, with defaults for missing keys. These are written to the default shared
 * preferences and announced through a PresenceUpdateEvent, and the raw map is handed back in the
 * Response.
 */
package com.velrovia.standby_vanilla.runnables;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.events.PresenceUpdateEvent;
import com.velrovia.standby_vanilla.events.logevents.PresenceAppLogEvent;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.Settings;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;

import retrofit.RetrofitError;

public class PresenceRefreshRunnable extends
		AgentRunnable<PresenceRefreshRunnable.Request, PresenceRefreshRunnable.Response>
{

	public static final String TAG = PresenceRefreshRunnable.class.getCanonicalName();
	public PresenceRefreshRunnable(MobileAgent agent, PresenceRefreshRunnable.Request request,
			PresenceRefreshRunnable.Response response, StandByService service)
	{
		super(agent, request, response, service);
	}

	@Override
	public void runAgent() throws Throwable
	{
		HashMap<String, Object> response = new HashMap<String, Object>();
		// Edits are queued only after the fetch and committed once at the end, so a thrown error
		// leaves the stored presence untouched.
		SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(this.mService.getBaseContext()).edit();
		int retries = 2;
		do
		{
			try
			{
				// The wait below sleeps, so it is skipped on the main thread, where the fetch
				// starts immediately.
				if (Thread.currentThread() != Looper.getMainLooper().getThread())
				{
					Log.i(TAG, "[DEBUG] runs on a separate thread: "+Thread.currentThread());
					// timestamp of an update that is currently being sent to the backend (0 if none)
					SharedPreferences presencePreferences = PreferenceManager.getDefaultSharedPreferences(mService.getBaseContext());
					long timestamp_start_sending_to_backend = presencePreferences.getLong("presence_timestamp_send_to_backend", 0L);

					// before starting a new check, check if we are not in any current running loop
					Log.i(TAG, "[DEBUG] Timestamp exist, check timestamp: "+timestamp_start_sending_to_backend);
					long delta = System.currentTimeMillis() - timestamp_start_sending_to_backend;

					int delay = 20 * 1000; // wait at most 20 seconds for a running update to the backend
					// Exits when the timestamp is 0 (no send running) or older than 20 s. For
					// example, a send started 5 s ago leads to about 15 one-second sleeps unless
					// the timestamp is cleared first. The preference is re-read after each sleep
					// to notice that change.
					while (timestamp_start_sending_to_backend != 0L && delta <= delay )
					{
						BusProvider.getBus().post(new PresenceAppLogEvent().setPresenceType("sending update to the backend").setText("[PresenceRefreshRunnable] There is already a location update sending to the backend, waiting for 1 second before trying again.. , " +
								"timestamp_start_sending_to_backend " + timestamp_start_sending_to_backend));
						FirebaseCrashlytics.getInstance().log("There is already a location update sending to the backend, sleep for 1s before trying again..");
						Log.i(TAG, "[DEBUG] There is already a location update sending to the backend, sleep for 1s before trying again..");
						Thread.sleep(1000L);
						presencePreferences = PreferenceManager.getDefaultSharedPreferences(mService.getBaseContext());
						timestamp_start_sending_to_backend = presencePreferences.getLong("presence_timestamp_send_to_backend", 0L);
						delta = System.currentTimeMillis() - timestamp_start_sending_to_backend;
						Log.i(TAG, "[DEBUG] Updated delta between now and start sending to backend: " + delta);
					}
				}
				else {
					Log.i(TAG, "[DEBUG] runs on UI thread: "+Thread.currentThread());
				}
				Log.i(TAG, "[DEBUG] Fetching presence from the backend...");
				// The API result is cast to HashMap; the parsing below reads its keys.
				response = (HashMap<String, Object>) RestApi
						.getInstance()
						.getStandByApi()
						.getPresence(false);

				Log.i(TAG, "[DEBUG] Fetched presence from the backend: "+response.toString());

				// Ends the retry loop, since the test then yields -1.
				retries = 0;
			}
			catch (RetrofitError e)
			{
				// One 403 is met by a cookie renewal and a second pass through both the wait and
				// the fetch. Any other RetrofitError, or a second 403, is rethrown.
				if (retries > 1 && e.getResponse() != null && e.getResponse().getStatus() == 403)
				{
					// Renew cookie
					RestApi.getInstance().reconnect();
					continue;
				}

				throw e;
			} catch (InterruptedException e) {
				// An interrupt during the wait ends the refresh without storing anything.
				e.printStackTrace();
				Thread.currentThread().interrupt();
				throw e;
			}
		}
		while (--retries > 0);
		Log.w("WifiBase", response.toString());
		Settings.PRESENCE_MODES mode = Settings.PRESENCE_MODES.AUTO;
		// Only the exact value "MAN" means manual; a missing key or any other value gives AUTO.
		if (response.containsKey("mode") && response.get("mode").equals("MAN"))
		{
			mode = Settings.PRESENCE_MODES.MANUAL;
		}

		Settings.PRESENCE_STATES state = Settings.PRESENCE_STATES.PRESENT;
		// Absent only when "present" is given and false; a missing key leaves PRESENT.
		if (response.containsKey("present") && !(Boolean) response.get("present"))
		{
			state = Settings.PRESENCE_STATES.NOT_PRESENT;
		}

		String location = "";
		if (response.containsKey("location") && response.get("location") != null)
		{
			location = response.get("location").toString();
		}

		// The backend's "major" value is what gets stored as the location id.
		String id = "";
		if (response.containsKey("major") && response.get("major") != null)
		{
			id = response.get("major").toString();
		}

		String minorName = "";
		if (response.containsKey("minorName") && response.get("minorName") != null)
		{
			minorName = response.get("minorName").toString();
		}

		// just log it
		if (location == null || location.equals(""))
			BusProvider.getBus().post(new PresenceAppLogEvent()
							.setPresenceType("sync")
							.setPresenceLocation(location)
							.setPresenceLocationId(id)
							.setText("PresenceRefresh: Incoming location is null or empty. " +
									"Should this happen, were you indeed absent already (as known by the backend)?" +
									" [location=" + location + "]")
			);

		// All five keys are overwritten, so a manual location stored earlier is replaced by the
		// backend's view, and missing values become empty strings.
		edit.putString("presence_local_location", location);
		edit.putString("presence_local_location_id", id);
		edit.putString("presence_local_minor_location", minorName);
		edit.putString("presence_local_mode", mode.toString());
		edit.putString("presence_local_state", state.toString());
		edit.commit();

		BusProvider.getBus().post(new PresenceAppLogEvent()
						.setPresenceMode("auto")
						.setPresenceType(null)
						.setPresenceLocation(null)
						.setText("set PRESENCE_LOCAL_LAST_KNOWN_LOCATION_FIELD [REFRESH] = "
								+ location + " [ID=" + id + "]")
		);

		// Posted after the commit, so the stored values are already written when the event goes
		// out.
		BusProvider.getBus().post(new PresenceUpdateEvent().setPresenceState(state));

		Log.w("Presence", "[RefreshRunnable] Last known local presence data: " + mode + " / " + state);
		// Callers get the full backend map, including keys not parsed above.
		this.mResponse.setResult(response);
	}

	public static class Response extends AgentResponse
	{
		private HashMap<String, Object> mResult;

		public void setResult(HashMap<String, Object> result)
		{
			mResult = result;
		}

		public HashMap<String, Object> getResult()
		{
			return this.mResult;
		}
	}

	public static class Request extends AgentRequest
	{
	}
}
