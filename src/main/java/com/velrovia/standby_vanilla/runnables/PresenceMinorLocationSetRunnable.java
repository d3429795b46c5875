/*
 * Reports a minor location to the backend and records it in the default shared preferences. The
 * location is identified by the first one present of BSSID, MAC, beacon UUID with major/minor, or
 * location name. runAgent first stores the location name as the attempted value, then tries the
 * call up to three times. A 403 triggers a cookie renewal and an immediate retry; other HTTP
 * errors are logged and retried after a six-second pause. Only when the first returned element is
 * true is the name saved as the current minor location. The Request is a fluent builder, and the
 * Response carries the success flag.
 */
package com.velrovia.standby_vanilla.runnables;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.events.logevents.PresenceAppLogEvent;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;

import java.util.ArrayList;
import java.util.List;

import retrofit.RetrofitError;

public class PresenceMinorLocationSetRunnable extends
		AgentRunnable<PresenceMinorLocationSetRunnable.Request, PresenceMinorLocationSetRunnable.Response>
{
	public PresenceMinorLocationSetRunnable(MobileAgent agent, PresenceMinorLocationSetRunnable.Request request,
			PresenceMinorLocationSetRunnable.Response response, StandByService service)
	{
		super(agent, request, response, service);
	}

	@Override
	public void runAgent() throws Exception
	{
		List<Boolean> response = new ArrayList<Boolean>();
		// The same editor is committed here and again after the loop, so the attempted name is
		// persisted even when every call fails and the method throws.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this.mService.getBaseContext()).edit();
		editor.putString("presence_attempted_minor_value", mRequest.getLocationName());
		editor.commit();
		
		// Trace for repeated non-403 failures: from 3, the first failure waits 6 s and continues,
		// and the test makes retries 2. The next failure waits and makes it 1. The third failure
		// waits 6 s and rethrows, so there are up to three calls and 18 s of sleeping.
		int retries = 3;
		do
		{
			try
			{
				// Identifiers are checked in fixed order and only the first non-null one is sent.
				// For example, a request with both a BSSID and a location name updates by BSSID
				// only.
				if (mRequest.getBssid() != null)
				{
					BusProvider.getBus().post(new PresenceAppLogEvent()
							.setPresenceResultStatus(null)
							.setPresenceLocationType("minor")
							.setPresenceMode(null)
							.setPresenceType("BSSID")
							.setPresenceLocation(null)
							.setText("Update... [" + mRequest.getBssid() + "]")
					);
					response = RestApi
							.getInstance()
							.getStandByApi()
							.setPresenceMinorLocationByBssid(mRequest.getBssid(), false);
				}
				else if (mRequest.getMac() != null)
				{
					BusProvider.getBus().post(new PresenceAppLogEvent()
							.setPresenceResultStatus(null)
							.setPresenceLocationType("minor")
							.setPresenceMode(null)
							.setPresenceType("MAC")
							.setPresenceLocation(null)
							.setText("Update... [" + mRequest.getMac() + "]")
					);
					response = RestApi
							.getInstance()
							.getStandByApi()
							.setPresenceMinorLocationByMac(mRequest.getMac(), false);
				}
				else if (mRequest.getUuid() != null)
				{
					BusProvider.getBus().post(new PresenceAppLogEvent()
							.setPresenceResultStatus(null)
							.setPresenceLocationType("minor")
							.setPresenceMode(null)
							.setPresenceType("UUID [beacon]")
							.setPresenceLocation(null)
							.setText("Update... ["
									+ mRequest.getUuid() + " / "
									+ mRequest.getMajor() + " / "
									+ mRequest.getMinor() + "]")
					);
					// Beacon major and minor are ints, so values never set are sent as "0".
					response = RestApi
							.getInstance()
							.getStandByApi()
							.setPresenceMinorLocationByBeaconData(
									mRequest.getUuid(),
									String.valueOf(mRequest.getMajor()),
									String.valueOf(mRequest.getMinor()));
				}
				else
				{
					
					// Fallback when none of BSSID, MAC or UUID is set; this is the only branch
					// that logs the request state.
					BusProvider.getBus().post(new PresenceAppLogEvent()
							.setPresenceResultStatus(null)
							.setPresenceLocationType("minor")
							.setPresenceMode(null)
							.setPresenceType("Locationname")
							.setPresencePresence(mRequest.getState())
							.setPresenceLocation(null)
							.setText("Update... [" + mRequest.getLocationName() + "]")
					);
					response = RestApi
							.getInstance()
							.getStandByApi()
							.setPresenceMinorLocation(mRequest.getLocationName());
				}
				
				
				retries = 0;
			}
			catch (RetrofitError e)
			{
				// While more than one try remains, a 403 renews the cookie and retries at once,
				// without the six-second pause.
				if (retries > 1 && e.getResponse() != null && e.getResponse().getStatus() == 403)
				{
					// Renew cookie
					RestApi.getInstance().reconnect();
					continue;
				}
				// Fallback text in case building the detailed message throws; the handler below
				// appends to whatever was built by then.
				String message = "HTTP error [triesLeft=" + retries + "]";
				try
				{
					message = e.getMessage() + " [triesLeft=" + retries + "]";
					if (e.getResponse() != null)
						message = message + " ["
							+ e.getResponse().getStatus() + " / " + e.getResponse().getReason() + "]";
				} catch (Exception ex)
				{
					ex.printStackTrace();

					message = message + "HTTP error (on error)";
				}
				
				BusProvider.getBus().post(new PresenceAppLogEvent()
						.setPresenceResultStatus(null)
						.setPresenceLocationType("minor")
						.setPresenceMode(null)
						.setPresenceType("HTTP ERROR")
						.setPresenceLocation(null)
						.setText(message)
				);
				// The pause comes before the retries check, so the final failure also waits 6 s
				// before being rethrown.
				Thread.sleep(6000);
				if (retries > 1)
					continue;

				throw e;
			}
		}
		while (--retries > 0);

		// A null or empty list counts as failure instead of throwing.
		boolean successful = response != null && response.size() > 0 && response.get(0);
		if (successful)
		{
			// we've been successful
			editor.putString("presence_local_minor_location", mRequest.getLocationName());
			BusProvider.getBus().post(new PresenceAppLogEvent()
					.setPresenceResultStatus(null)
					.setPresenceLocationType("minor")
					.setPresenceMode(null)
					.setPresenceType("HTTP")
					.setPresenceLocation(null)
					.setText("successful")
			);
		}
		editor.commit();
		mResponse.setResult(successful);
	}

	public static class Response extends AgentResponse
	{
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
		String mSsid = null;
		String mBssid = null;
		String mMac = null;
		String mLocationName = null;
		/**
		 * Sent only when bssid and mac are null and uuid is set; both default to 0.
		 */
		int major, minor;
		String uuid = null;
		boolean mState;

		public Request setSsid(String value)
		{
			this.mSsid = value;
			
			return this;
		}

		public String getSsid()
		{
			return this.mSsid;
		}

		public Request setBssid(String value)
		{
			this.mBssid = value;

			return this;
		}

		public String getMac()
		{
			return this.mMac;
		}

		public Request setMac(String value)
		{
			this.mMac = value;

			return this;
		}

		public String getBssid()
		{
			return this.mBssid;
		}

		public Request setLocationName(String value)
		{
			this.mLocationName = value;

			return this;
		}

		public String getLocationName()
		{
			return this.mLocationName;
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
		
		public String getUuid(){
			return this.uuid;
		}
		
		public int getMinor(){
			return this.minor;
		}
		
		public int getMajor(){
			return this.major;
		}
		
		public Request setUuid(String value){
			this.uuid = value;
			return this;
		}
		
		public Request setMinor(int value){
			this.minor = value;
			return this;
		}
		
		public Request setMajor(int value){
			this.major = value;
		return this;
		}
		
	}
}
