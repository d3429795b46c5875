/*
 * Loads the user's groups from the backend, hands them back in the Response and logs how long the
 * call took. runAgent allows one cookie renewal and retry after a 403 and rethrows every other
 * RetrofitError.
 */
package com.velrovia.standby_vanilla.runnables;

import android.util.Log;

import com.velrovia.standby_vanilla.agent.AgentRequest;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.agent.AgentRunnable;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.backend_entities.Group;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.service.StandByService;

import java.util.Set;
import java.util.TreeSet;

import retrofit.RetrofitError;

public class RolesRefreshRunnable extends
		AgentRunnable<RolesRefreshRunnable.Request, RolesRefreshRunnable.Response>
{

	private static final String TAG = RolesRefreshRunnable.class.getCanonicalName();

	public RolesRefreshRunnable(MobileAgent agent, RolesRefreshRunnable.Request request,
			RolesRefreshRunnable.Response response, StandByService service)
	{
		super(agent, request, response, service);
	}

	@Override
	public void runAgent() throws Throwable
	{
		// The measured time includes any cookie renewal and the retried call.
		long startTime = System.currentTimeMillis();

		// The empty TreeSet is only a default; a successful call replaces it with whatever set the
		// API returns.
		Set<Group> response = new TreeSet<Group>();

		// Same pattern as the other runnables: a first 403 renews the cookie and continue reaches
		// the test, which drops retries to 1 for one more call. Success sets retries to 0 so the
		// loop ends.
		int retries = 2;
		do
		{
			try
			{
				response = RestApi
						.getInstance()
						.getStandByApi()
						.getGroups(false);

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

		long timeNeeded = System.currentTimeMillis() - startTime;

		Log.d(TAG, "getGroups took " + timeNeeded + " ms");

		// Reached only after a successful call, so mData stays null if runAgent throws.
		this.mResponse.setData(response);
	}

	public static class Response extends AgentResponse
	{
		Set<Group> mData = null;

		public void setData(Set<Group> data)
		{
			this.mData = data;
		}

		public Set<Group> getData()
		{
			return this.mData;
		}
	}

	public static class Request extends AgentRequest
	{
	}
}
