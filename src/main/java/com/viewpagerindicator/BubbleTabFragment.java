/*
 * Base fragment for a bubble tab page that also tracks refresh results. getInstance builds a
 * subclass and stores its title and icon in the arguments that BubbleTabPagerAdapter reads back.
 * The bubble count lives in mBubble and is pushed to the most recently created BubbleTabView.
 * Refresh outcomes are saved in default SharedPreferences under keys suffixed with the subclass's
 * canonical name, and updateRefreshText reads them back into the attached TextView. The fragment
 * registers with the BusProvider bus in onCreate and unregisters in onDestroy.
 */
package com.viewpagerindicator;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.velrovia.standby.R;
import com.velrovia.standby_vanilla.agent.AgentResponse;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.app.StandByApplication;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.DateFormatter;

import java.util.Date;

/**
 * Simple tab fragment
 *
 */
public abstract class BubbleTabFragment extends Fragment implements BubbleFragment
{
    private static final String TAG = BubbleTabFragment.class.getCanonicalName();

    /**
     * Needs a public no-argument constructor and a Fragment subclass; any Throwable is logged and
     * swallowed. If newInstance fails the result is null, but a failure after it, in the resource
     * lookup or the Fragment cast, returns the instance without arguments.
     */
    public static <T extends BubbleFragment> T getInstance(Context context, Class<T> clazz)
    {
        T instance = null;
        try {
            instance = clazz.newInstance();
            Bundle args = new Bundle();
            int titleId = instance.getTitleId();
            // A title id of zero or less yields an empty title rather than a resource lookup.
            args.putString("title", titleId <= 0 ? "" : context.getString(titleId));
            args.putInt("iconId", instance.getIconId());
            ((Fragment) instance).setArguments(args);
        }
        catch(final Throwable throwable)
        {
            Log.e(TAG, "Failed to instantiate " + clazz.getName(), throwable);
        }

        return instance;
    }

	protected int mBubble = 0;
	protected BubbleTabView mBubbleTabView;

	int mProgress = 0;
	int mSuccess = 0;

	MenuItem mRefreshAction = null;
	TextView mRefreshText = null;
	long mLastRefresh = 0;

	Handler mRefreshHandler = new Handler();

    @Override
    public void onCreate(android.os.Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        BusProvider.getBus().register(this);
    }

    public void onDestroy()
    {
        super.onDestroy();
        BusProvider.getBus().unregister(this);
    }

	@Override
	public BubbleTabView getTabView(Context context, int styleId) {
		// Each call builds a fresh view and only the latest one is kept, so setBubble updates just
		// that view.
		mBubbleTabView = new BubbleTabView(context, null, styleId);
		mBubbleTabView.setBubble(mBubble);
		return mBubbleTabView;
	}

	@Override
    public int getIconId()
	{
		return 0;
	}

	public int getBubble() {
		return mBubble;
	}

	public void setBubble(int bubble) {
		mBubble = bubble;
		if ( mBubbleTabView != null )
			mBubbleTabView.setBubble(bubble);
	}

	public MainActivity getStandByActivity()
    {
        return (MainActivity)getActivity();
    }

    public StandByApplication getStandByApplication()
    {
        return getStandByActivity().getStandByApplication();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        // Clears after super so this fragment contributes no items to the options menu.
        menu.clear();
    }

	public void setRefreshText(TextView text) {
		mRefreshText = text;
		updateRefreshText(0);
	}

	/**
	 * A positive informTime is shown as-is with no failure line; zero or less reads the saved
	 * times instead. Nothing is drawn when the resulting time is not positive, e.g. when detached
	 * or never refreshed, so the previous text stays.
	 */
	protected void updateRefreshText(long informTime) {
		boolean failed = false;

		if (mRefreshText != null) {

			Long lastRefresh = (long)0;
			long refreshTime = informTime;
			if (informTime <= 0) {
				Activity activity = getActivity();
				if ( activity != null ) {
					SharedPreferences pref;
					pref = PreferenceManager
							.getDefaultSharedPreferences(activity);

					lastRefresh = pref.getLong(
							"lastrefresh_" + getClass().getCanonicalName(), 0);
					refreshTime = pref.getLong("refresh_success_" + getClass().getCanonicalName(), 0);
					failed = pref.getBoolean("refresh_failed_" + getClass().getCanonicalName(), false);
				}
			}

			if (refreshTime > 0) {
				String lastString = "";
				// A failure appends a line built from the lastrefresh_failed string with the bold
				// last-attempt time, below the bold success time.
				if (failed) {
					Date last = new Date(lastRefresh);
					lastString = "<b>"
							+ DateFormatter.formatTimeFull(last) + "</b>";

					lastString = "<br />"
							+ getResources().getString(
									R.string.lastrefresh_failed, lastString);

				}

				String refresh = "<b>"
						+ DateFormatter
								.formatTimeFull(new Date(refreshTime))
						+ "</b>";
				mRefreshText.setText(Html.fromHtml("\n" + refresh + lastString));
			}
		}
	}

	public void setRefreshAction(MenuItem refreshAction) {
		mRefreshAction = refreshAction;
	}

	/**
	 * Hides the refresh action and text and shows the host activity's indeterminate progress
	 * indicator.
	 */
	public void showProgress(int progress) {
		Log.d(TAG, "showProgress(" + progress + ") for " + getClass().getCanonicalName());

		mProgress = progress;

		if (mRefreshAction != null) {
			mRefreshAction.setEnabled(false);
			mRefreshAction.setVisible(false);
		}

		if (mRefreshText != null) {
			mRefreshText.setVisibility(View.GONE);
		}
		Activity act = getActivity();

		if (act != null)
			act.setProgressBarIndeterminateVisibility(true);
	}

	public void doneRefresh(AgentResponse agentResponse) {

		boolean ok = false;
		// Success only when a response arrived and carries no throwable; a null response counts as
		// failure.
		if (agentResponse != null && agentResponse.getThrowable() == null)
			ok = true;

		Log.d(TAG, "hideProgress() for " + getClass().getCanonicalName()
				+ ": " + (ok ? "OK" : "FAIL"));
		if (ok) {
			finishedCallSuccess();
		} else {
			finishedCallFailed();
		}

		// Runs after the outcome is committed so the redraw reads the new values.
		updateRefreshText(0);

	};

	/**
	 * Sets the last invocation to "failed"
	 */
	public void finishedCallFailed() {
		// Leaves the success timestamp untouched, so the text keeps the last good time and adds a
		// failure line.
		PreferenceManager
				.getDefaultSharedPreferences(getActivity())
				.edit()
				.putBoolean("refresh_failed_" + getClass().getCanonicalName(),
						true).commit();
	}

	/**
	 * Sets the last invocation to "success"
	 */
	public void finishedCallSuccess() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		// Two separate commits: the failed flag is cleared first, then the success time in epoch
		// milliseconds is stored.
		pref.edit()
				.putBoolean("refresh_failed_" + getClass().getCanonicalName(),
						false).commit();

		pref.edit()
				.putLong("refresh_success_" + getClass().getCanonicalName(),
						System.currentTimeMillis()).commit();

	};

	public Handler getRefreshHandler() {
		return mRefreshHandler;
	}

}
