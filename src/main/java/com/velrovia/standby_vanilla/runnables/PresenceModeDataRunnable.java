/*
 * Seeds the major and minor presence-detection preferences from presets returned by the backend.
 * runAgent fetches a map keyed by "major" and "minor", each holding a "prefer" and an "allow"
 * entry. It writes them only for a setting that has no stored value yet, so choices already stored
 * are kept. For each seeded setting the preferred value is also saved under an original-value key,
 * and a log event is posted once the commit succeeds. A 403 from the backend causes a cookie
 * renewal and another pass.
 */
package com.velrovia.standby_vanilla.runnables;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.events.logevents.PresenceAppLogEvent;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;

import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;

public class PresenceModeDataRunnable extends AgentRunnable<PresenceModeDataRunnable.Request, PresenceModeDataRunnable.Response>
{
	public PresenceModeDataRunnable(MobileAgent agent, PresenceModeDataRunnable.Request request,
			PresenceModeDataRunnable.Response response, StandByService service)
	{
		super(agent, request, response, service);
	}

	@Override
	public void runAgent() throws Throwable
	{

		int retries = 2;
		do
		{
			try
			{
				Map<String, Map<String, Object>> response;

				Context context = mService.getBaseContext();
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				
				response = RestApi
						.getInstance()
						.getStandByApi()
						.getPresenceMode();

				/* parse setting data */
				String major = prefs.getString(context.getResources().getString(R.string.setting_presence_detection_major_key), null);
				String minor =  prefs.getString(context.getResources().getString(R.string.setting_presence_detection_minor_key), null);
				
				// getString returns null only when the key was never written. An empty string
				// written earlier counts as set and blocks re-seeding.
				if (major == null)
				{
					SharedPreferences.Editor edit = prefs.edit();
					Map<String, Object> logicalField = response.get("major");
					String value = "";
					// If the backend has no "major" entry nothing is stored, so the key stays null
					// and the next run tries to seed it again.
					if (logicalField != null)
					{
						// A missing or null "prefer" becomes an empty string. For example, an
						// entry holding only "allow" stores "" as both the current and the
						// original value.
						value = (logicalField.containsKey("prefer") && logicalField.get("prefer") != null ? logicalField.get("prefer").toString() : "");
						edit.putString(context.getResources().getString(R.string.setting_presence_detection_major_key), value);
						edit.putString(context.getResources().getString(R.string.setting_presence_detection_major_original_value_key), value);
						// The "allow" entry is stored through toString, whatever its type, or as
						// "" when missing.
						String allowed = (logicalField.containsKey("allow") && logicalField.get("allow") != null ? logicalField.get("allow").toString() : "");
						edit.putString(context.getResources().getString(R.string.setting_presence_detection_major_allowed_values), allowed);
					}
					// commit is synchronous and returns whether the write succeeded; the log event
					// is posted only then.
					if (edit.commit())
					{
						BusProvider.getBus().post(new PresenceAppLogEvent()
								.setPresenceLocationType("major")
								.setText("Got preset major " + value + " from backend")
						);
					}
						
				}
				// Handled like major but independently, so one setting may be seeded while the
				// other keeps its stored value.
				if (minor == null)
				{
					SharedPreferences.Editor edit = prefs.edit();
					Map<String, Object> logicalField = response.get("minor");
					String value = "";

					if (logicalField != null)
					{
						value = (logicalField.containsKey("prefer") && logicalField.get("prefer") != null ? logicalField.get("prefer").toString() : "");
						edit.putString(context.getResources().getString(R.string.setting_presence_detection_minor_key), value);
						edit.putString(context.getResources().getString(R.string.setting_presence_detection_minor_original_value_key), value);
						String allowed = (logicalField.containsKey("allow") && logicalField.get("allow") != null ? logicalField.get("allow").toString() : "");
						edit.putString(context.getResources().getString(R.string.setting_presence_detection_minor_allowed_values), allowed);
					}

					if (edit.commit())
					{
						BusProvider.getBus().post(new PresenceAppLogEvent()
								.setPresenceLocationType("minor")
								.setText("Got preset minor " + value + " from backend")
						);
					}
				}
			}
			catch (RetrofitError e)
			{
				// A 403 renews the cookie, and continue goes to the loop test, which drops retries
				// from 2 to 1 and runs the whole fetch and seeding once more.
				if (retries > 1 && e.getResponse() != null && e.getResponse().getStatus() == 403)
				{
					// Renew cookie
					RestApi.getInstance().reconnect();
					continue;
				}
			}
		}
		while (--retries > 0);
	}

	public static class Response extends AgentResponse
	{
		HashMap<String, Object> mData = null;

		public void setData(HashMap<String, Object> data)
		{
			mData = data;
		}

		public HashMap<String, Object> getData()
		{
			return mData;
		}
	}

	public static class Request extends AgentRequest
	{
	}
}
