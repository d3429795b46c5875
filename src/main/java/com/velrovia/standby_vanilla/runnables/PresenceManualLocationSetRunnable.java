/*
 * Sends a manual presence change, a present/absent flag plus a location string, to the backend
 * and, on a positive answer, mirrors it into the default shared preferences. runAgent posts a
 * progress log event and calls the REST API, allowing one cookie renewal on a 403. It then reads
 * the first element of the returned list as the success flag. On success it writes the local
 * presence keys, posts a PresenceUpdateEvent and asks the service to restart its Meridian
 * Bluetooth runnable; on failure it only logs. Either way the flag is copied into the Response.
 */
package com.velrovia.standby_vanilla.runnables;

import android.content.SharedPreferences;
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

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

public class PresenceManualLocationSetRunnable extends
		AgentRunnable<PresenceManualLocationSetRunnable.Request, PresenceManualLocationSetRunnable.Response>
{
	public PresenceManualLocationSetRunnable(MobileAgent agent, PresenceManualLocationSetRunnable.Request request,
			PresenceManualLocationSetRunnable.Response response, StandByService service)
	{
		super(agent, request, response, service);
	}

	@Override
	public void runAgent() throws Exception
	{
		// Every path that reaches the result check has assigned this from the API, because each
		// failed call either loops again or is rethrown.
		List<Boolean> response = new ArrayList<Boolean>();
		BusProvider.getBus().post(new PresenceAppLogEvent()
				.setPresenceResultStatus(true)
				.setPresenceLocationType("major")
				.setPresenceMode("manual")
				.setPresenceType(null)
				.setPresencePresence(mRequest.getState())
				.setPresenceLocation(null)
				.setText("Update....")
		);

		// Two attempts at most. After a 403 on the first try the cookie is renewed, and continue
		// jumps to the while test, which drops retries to 1 and loops once more. A second 403 sees
		// retries == 1 and is rethrown. Success sets retries to 0, so the test yields -1 and ends
		// the loop.
		int retries = 2;
		do
		{
			try
			{
				response = RestApi
						.getInstance()
						.getStandByApi()
						.setLocationPresenceManually(mRequest.getState(), mRequest.getLocation());
				retries = 0;
			}
			catch (RetrofitError e)
			{
				if (retries > 1 && e.getResponse() != null && e.getResponse().getStatus() == 403)
				{
					// Renew cookie
					RestApi.getInstance().reconnect();
					continue;
				}
				
				throw e;
			}
		}
		while (--retries > 0);

		// The first list element is the backend's success flag.
		if (response.get(0))
		{
			// we've been successful
			BusProvider.getBus().post(new PresenceAppLogEvent()
					.setPresenceResultStatus(true)
					.setPresenceLocationType("major")
					.setPresenceMode("manual")
					.setPresenceType(null)
					.setPresencePresence(mRequest.getState())
					.setPresenceLocation(null)
					.setText("Update sent. [Manual Runnable]")
			);
			// The boolean request state maps to PRESENT for true and NOT_PRESENT for false.
			Settings.PRESENCE_STATES state = Settings.PRESENCE_STATES.PRESENT;
			if (mRequest.getState() == false)
			{
				state = Settings.PRESENCE_STATES.NOT_PRESENT;
			}
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.mService.getBaseContext()).edit();
			editor.putString("presence_local_location", mRequest.getLocation());
			// A manual location carries no backend id. putString with null removes the key, so an
			// id stored by an earlier refresh is cleared.
			editor.putString("presence_local_location_id", null);
			Settings.PRESENCE_MODES mode = Settings.PRESENCE_MODES.MANUAL;
			editor.putString("presence_local_mode", mode.toString());
			editor.putString("presence_local_state", state.toString());
			// commit writes synchronously, so the stored presence is in place before the events
			// below are posted.
			editor.commit();
			
			BusProvider.getBus().post(new PresenceAppLogEvent()
					.setPresenceLocationType("major")
					.setPresenceMode("manual")
					.setPresenceType(null)
					.setPresencePresence(mRequest.getState())
					.setPresenceLocation(null)
					.setText("set PRESENCE_LOCAL_LAST_KNOWN_LOCATION_FIELD [Manual Runnable] = " + mRequest.getLocation())
			);
			BusProvider.getBus().post(new PresenceUpdateEvent().setPresenceState(state));
			// We have updated presence, let's restart BT meridian.
			this.mService.startMeridianBluetoothRunnable();
			Log.w("Presence", "[PresenceManualLocationSetRunnable] Last known local presence data: " + mode + " / " + state);
		}
		else
		{
			// something went wrong...
			BusProvider.getBus().post(new PresenceAppLogEvent()
					.setPresenceResultStatus(false)
					.setPresenceLocationType("major")
					.setPresenceMode("manual")
					.setPresenceType(null)
					.setPresencePresence(mRequest.getState())
					.setPresenceLocation(null)
					.setText("Update verzenden mislukt.")
			);
			Log.w("Presence", "[PresenceManualLocationSetRunnable] Result = false");
		}

		// Reads the same flag again, so callers get false when the backend declined.
		mResponse.setResult(response.get(0));
	}

	public static class Response extends AgentResponse
	{
		/**
		 * Stays false until runAgent completes; an exception thrown from runAgent leaves it at the
		 * default.
		 */
		boolean mResult = false;

		public void setResult(boolean result)
		{
			mResult = result;
		}

		public boolean getResult()
		{
			return this.mResult;
		}
	}

	public static class Request extends AgentRequest
	{
		/**
		 * Sent as is to the backend and stored as the local location; stays null if setLocation is
		 * never called.
		 */
		String mLocation = null;
		/**
		 * true means present; defaults to false (absent) when setState is never called.
		 */
		boolean mState;

		public Request setLocation(String value)
		{
			this.mLocation = value;
			
			return this;
		}

		public String getLocation()
		{
			return this.mLocation;
		}

		public Request setState(boolean value)
		{
			this.mState = value;

			return this;
		}

		public boolean getState()
		{
			return this.mState;
		}
	}
}
