/*
 * List-based counterpart of BubbleTabFragment with the same refresh bookkeeping in default
 * SharedPreferences keyed by the subclass's canonical name. It also persists the bubble count:
 * setBubble saves it under "bubble_" plus that name and onResume restores it, so the badge
 * survives restarts. The menu supplies the refresh TextView through onPrepareOptionsMenu, and
 * showProgress does nothing.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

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
public abstract class BubbleTabListFragment extends ListFragment implements BubbleFragment
{

    private static final String TAG = BubbleTabListFragment.class.getCanonicalName();
	protected int mBubble = 0;
	protected BubbleTabView mBubbleTabView;
	
	int mProgress = 0;
	int mSuccess = 0;
	
	MenuItem mRefreshAction = null;
	TextView mRefreshText = null;
	long mLastRefresh = 0;
	
	Handler mRefreshHandler = new Handler();
	
	@Override
	public void onResume() {
		super.onResume();
		// Reads the saved count and routes it through setBubble, which writes the same value back
		// and updates any tab view.
		int bubble = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("bubble_" + getClass().getCanonicalName(), 0);
		setBubble(bubble);
	};
	
	@Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Requires the menu to hold current_lastrefresh with an action view containing
        // lastrefresh; otherwise a null dereference throws here.
        MenuItem refreshMenuItem = menu.findItem(R.id.current_lastrefresh);
        View view = MenuItemCompat.getActionView(refreshMenuItem);
        TextView text = ((TextView)view.findViewById(R.id.lastrefresh));
        text.setTextColor(0xffffffff);
        // Binding also redraws at once from the saved refresh state.
        setRefreshText(text);
        super.onPrepareOptionsMenu(menu);
    }
	
	public void setRefreshText(TextView text) {
		mRefreshText = text;
		updateRefreshText(0);
	}
	
	/**
	 * A positive informTime is shown directly with no failure line; zero or less loads the saved
	 * success time, failure flag and last-attempt time. A non-positive result, such as when
	 * detached or never refreshed, leaves the text unchanged.
	 */
	protected void updateRefreshText(long informTime) {
		boolean failed = false;
		
		if ( mRefreshText != null ) {
			
			Long lastRefresh = (long)0;
			long refreshTime = informTime;
			if ( informTime <= 0 ) {
			    FragmentActivity activity = getActivity();
				if ( activity != null ) {
					SharedPreferences pref;
					pref = PreferenceManager.getDefaultSharedPreferences(activity);

                    lastRefresh = pref.getLong("lastrefresh_" + getClass().getCanonicalName(), 0);
                    refreshTime = pref.getLong("refresh_success_" + getClass().getCanonicalName(), 0);
                    failed = pref.getBoolean("refresh_failed_" + getClass().getCanonicalName(), false);
				}
			}

			if ( refreshTime > 0 ) {
				String lastString = "";
				// With the failed flag set the text is: bold success time, a line break, then the
				// lastrefresh_failed message holding the bold last-attempt time.
				if ( failed ) {
					Date last = new Date(lastRefresh);
					lastString = "<b>" + DateFormatter.formatTimeFull(last) + "</b>";

                    lastString = "<br />" + getResources().getString(R.string.lastrefresh_failed, lastString);
					
				}

				String refresh = "<b>" + DateFormatter.formatTimeFull(new Date(refreshTime)) + "</b>";
				mRefreshText.setText(Html.fromHtml("\n" + refresh + lastString));
			}
		}
	}
	
	/**
	 * Replaces the whole text with the given string in bold; the string is parsed as HTML, so
	 * markup inside it takes effect.
	 */
	protected void updateRefreshText(String text) {
		if ( mRefreshText != null ) {
			mRefreshText.setText(Html.fromHtml("<b>" + text + "</b>"));
		}
	}
	
	/**
	 * Does nothing; unlike BubbleTabFragment, the refresh action, text and activity progress are
	 * left as they are.
	 */
	public void showProgress(int progress) {
	}
	
	public void doneRefresh(AgentResponse agentResponse) {
		
		boolean ok = false;
		// Only a non-null response without a throwable counts as success.
		if ( agentResponse != null && agentResponse.getThrowable() == null )
			ok = true;
		
		Log.d(TAG, "doneRefresh() for " + getClass().getCanonicalName() + ": " + (ok ? "OK" : "FAIL"));
		if ( ok ) {
			finishedCallSuccess();
		} else {
			finishedCallFailed();
		}		
		// Runs after the commit so the redraw picks up the new outcome.
		updateRefreshText(0);
	};
	
	/**
	 * Sets the last invocation to "failed"
	 */
	public void finishedCallFailed() {
		// Only the flag changes; the last success time stays and is still shown.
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

        // Clears the flag and stamps the current epoch milliseconds, in two commits.
        pref.edit()
				.putBoolean("refresh_failed_" + getClass().getCanonicalName(),
						false).commit();

		pref.edit()
				.putLong("refresh_success_" + getClass().getCanonicalName(),
						System.currentTimeMillis()).commit();

	};

	public void setRefreshAction(MenuItem refreshAction) {
		mRefreshAction = refreshAction;
	}
	
	@Override
    public int getIconId()
	{
    	return 0;
    }
	
	@Override
	public BubbleTabView getTabView(Context context, int styleId) {
		// A new view per call; only the latest is remembered for later updates.
		mBubbleTabView = new BubbleTabView(context, null, styleId);
		mBubbleTabView.setBubble(mBubble);
		return mBubbleTabView;
	}

	public int getBubble() {
		return mBubble;
	}

	public void setBubble(int bubble) {
		mBubble = bubble;
		if ( mBubbleTabView != null ) 
			mBubbleTabView.setBubble(bubble);
		
		// Needs an attached activity for the preferences; since onResume calls this, the stored
		// value is rewritten on each resume.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("bubble_" + getClass().getCanonicalName(), mBubble).commit();
	}
	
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
	
	public MainActivity getStandByActivity()
    {
        return (MainActivity)getActivity();
    }

    public StandByApplication getStandByApplication()
    {
        return getStandByActivity().getStandByApplication();
    }
    
    public Handler getRefreshHandler()
    {
    	return mRefreshHandler;
    }

}
