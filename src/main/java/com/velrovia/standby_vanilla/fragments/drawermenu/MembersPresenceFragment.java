/*
 * Shows members' presence in a sticky-header list with pull-to-refresh. Resume, fragment
 * selection, a swipe and the refresh menu item all call loadData, which asks MainActivity for the
 * StandByService. Once the service is ready, a background thread runs
 * MembersPresenceRefreshRunnable. The list is filled only when a Response arrives on the Otto bus;
 * that handler builds a fresh adapter and stops the spinner. If the background work throws, the UI
 * thread stops the spinner and shows an alert.
 */
package com.velrovia.standby_vanilla.fragments.drawermenu;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.adapters.MembersPresenceAdapter;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.callbacks.onStandByServiceReady;
import com.velrovia.standby_vanilla.runnables.MembersPresenceRefreshRunnable;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.EasyTracker;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.HashMap;
import java.util.LinkedList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MembersPresenceFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Lets the anonymous callbacks and runnables below reach this fragment rather than themselves.
     */
    private final MembersPresenceFragment self = this;
    SwipeRefreshLayout swipeLayout;
    MainActivity mainActivity;
    private AlertDialog alertDialog;
    private String mGroupId;
    private StickyListHeadersListView stickyList;
    private static final String TAG = MembersPresenceFragment.class.getCanonicalName();

    private StandByService standByService = null;

    public static final String TIME_EXTRA_FIELD = "time";

    private long _time = System.currentTimeMillis();
    private boolean _forceNow = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(false);
        // The bus registration lasts from onCreate to onDestroy, so the @Subscribe handler at the
        // end of the class can receive responses during that whole span.
        BusProvider.getBus().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.getBus().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.members_presence_fragment, null);

        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(self);
        // The spinner cycles through these four group-state colours while a refresh is running.
        swipeLayout.setColorScheme(R.color.group_state_shortage, R.color.group_state_exact, R.color.group_state_surplus, R.color.group_state_no_wish);

        stickyList = (StickyListHeadersListView) v.findViewById(R.id.presence_list);

        return v;
    }

    @Override
    public void onRefresh() {
        // Swipe and the refresh menu item follow the same steps: track the event, reset
        // MainActivity's last-refresh time for this fragment, then reload.
        EasyTracker.getTracker(getContext()).sendEvent("App", "Refresh", "MembersPresence", null);

        ((MainActivity) getActivity()).resetLastRefreshTime(self);

        loadData();
    }

    public int getIconId() {
        return 0;
    }

    public void onFragmentSelected() {
        EasyTracker.getTracker(getContext()).sendView(TAG);
        Log.w(TAG, "[Analytics] Send view: " + TAG);

        loadData();
    }

    public void loadData() {
        // The activity is cached here, and onResume reads it right after calling this method.
        // Calling setTitleByClass before the first loadData would find the field still unset.
        mainActivity = (MainActivity) getActivity();
        // MainActivity calls back once it has a service; the result is forwarded to the fragment's
        // own onStandByServiceReady.
        mainActivity.requestService(new onStandByServiceReady() {
            @Override
            public void onStandByServiceReady(StandByService standByService) {
                self.onStandByServiceReady(standByService);
            }
        });
    }

    protected void onStandByServiceReady(StandByService s) {
        Log.w(TAG, "[GroupDetailsFragment] onStandByServiceReady");
        // The service is stored before loading starts, because the background thread reads this
        // field to get the mobile agent.
        self.standByService = s;
        loadActivitySpecificData();
    }

    public void loadActivitySpecificData() {
        // Runs the refresh off the UI thread; the result arrives via the bus
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The try wraps every step, from starting the spinner to handing off the result,
                // so any Throwable reaches the failure branch.
                try {
                    long then = System.currentTimeMillis();
                    MainActivity activity = (MainActivity) getActivity();
                    activity.startRefreshing(swipeLayout);
                    ((MainActivity) getActivity()).setLatestRefreshNow(self);
                    MembersPresenceRefreshRunnable mprr = new MembersPresenceRefreshRunnable(standByService.getMobileAgent(), new MembersPresenceRefreshRunnable.Request(), new MembersPresenceRefreshRunnable.Response(), standByService);
                    // The runnable runs in line on this worker thread, not on a new one, so delta
                    // covers the whole presence request.
                    mprr.run();
                    long delta = System.currentTimeMillis() - then;
                    Log.w(TAG, "Loading members presence took; " + delta + " ms");
                    // A success is marked here, but the list is built only by the bus handler
                    // below.
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            self.processActivitySpecificData();
                        }
                    });
                } catch (Throwable e) {
                    e.printStackTrace();
                    // Views may only be changed on the UI thread, so stopping the spinner and
                    // showing the Crouton are posted back through the activity.
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeLayout.setRefreshing(false);
                            Crouton.showText(mainActivity, "Could not execute get members presence", Style.ALERT);
                        }
                    });
                }
            }
        }).start();
    }

    public void processActivitySpecificData() {
    }

    @Override
    public void onResume() {
        super.onResume();
        loadData();
        // This must come after loadData, which is what sets mainActivity.
        mainActivity.setTitleByClass(this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Of the menu items, this method makes only the close action visible.
        menu.findItem(R.id.action_close).setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While the activity reports being offline, every item is consumed here, so neither close
        // nor refresh runs.
        if (((MainActivity) getActivity()).notifyIfOffline()) return true;

        switch (item.getItemId()) {
            case R.id.action_close:
                getActivity().finish();
                break;
            case R.id.action_refresh: {
                EasyTracker.getTracker(getContext()).sendEvent("App", "Refresh", "MembersPresence", null);
                ((MainActivity) getActivity()).resetLastRefreshTime(self);

                loadData();
                break;
            }
        }
        // The superclass result is returned even after close or refresh has been handled.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated");
    }

    @Subscribe
    public void onMembersPresenceRefreshResponse(MembersPresenceRefreshRunnable.Response response) {
        Log.i(TAG, "onMembersPresenceRefreshResponse");
        // The result is copied into a new list. A null result gives an empty list, so the adapter
        // shows no rows instead of failing.
        LinkedList<HashMap<String, Object>> list = new LinkedList<HashMap<String, Object>>();
        if (null != response.getResult()) list.addAll(response.getResult());

        MembersPresenceAdapter adapter = new MembersPresenceAdapter(
                getActivity(), list
        );
        // Each response replaces the whole adapter, so the list shows only the latest result.
        stickyList.setAdapter(adapter);

        // This stops the spinner that startRefreshing began on the worker thread.
        swipeLayout.setRefreshing(false);
    }
}
