/*
 * Shows a pull-to-refresh list of group slots. On each resume, swipe or refresh-menu action, it
 * asks MainActivity for the StandByService. Then, on a worker thread, it runs the groups-overview
 * refresh runnable when the activity reports this fragment as due, followed by the get runnable.
 * The @Subscribe handlers take the results. The get response is split into comparator-ordered sets
 * and flattened back into one list with separator entries for the adapter. The refresh response
 * only reports errors. Clicking a slot opens GroupsDetailsFragment for the slot's owner at a time
 * derived from the slot's start.
 */
package com.velrovia.standby_vanilla.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.adapters.GroupsOverviewAdapter;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.common.ModelListAdapter;
import com.velrovia.standby_vanilla.common.StandByListTabFragment;
import com.velrovia.standby_vanilla.model.GroupSlot;
import com.velrovia.standby_vanilla.runnables.GroupsOverviewGetRunnable;
import com.velrovia.standby_vanilla.runnables.GroupsOverviewRefreshRunnable;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.EasyTracker;
import com.velrovia.standby_vanilla.util.ListFragmentSwipeRefreshLayout;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class RolesAgendaFragment extends StandByListTabFragment<GroupSlot> implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Alias for this, passed to the activity's refresh bookkeeping and used as the
     * method-reference target from the worker thread.
     */
    private final RolesAgendaFragment self = this;
    private static final String TAG = RolesAgendaFragment.class.getCanonicalName();
    MainActivity mainActivity;
    SwipeRefreshLayout swipeLayout;
    /**
     * Set in onStandByServiceReady just before the worker thread starts, and read by that thread.
     */
    private StandByService es = null;
    /**
     * Result of the activity's needRefresh check for this fragment, recomputed on every load.
     */
    private boolean needRefresh = false;
    /**
     * Working list. Each get response replaces it, the passes below empty it into the sorted sets,
     * and it is then refilled with the flattened sections handed to the adapter.
     */
    private List<GroupSlot> list = new ArrayList<GroupSlot>();
    /**
     * sortedCurrent and sortedAll are ordered by owner name with cVar, and sortedShortage by start
     * time with cStart. A TreeSet drops any slot its comparator rates equal to one already
     * present.
     */
    private TreeSet<GroupSlot> sortedCurrent;
    private TreeSet<GroupSlot> sortedShortage;
    private TreeSet<GroupSlot> sortedAll;
    /**
     * Nulls met while draining list. The first two passes use it to stop early.
     */
    private int nulls = 0;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setHasOptionsMenu(false);
        mainActivity = (MainActivity) getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // The superclass builds the list view. It is wrapped in a swipe layout that fills the
        // parent, and the wrapper is returned as the fragment's view, so a swipe calls onRefresh.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        swipeLayout = new ListFragmentSwipeRefreshLayout(container.getContext(), this);
        swipeLayout.addView(rootView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        swipeLayout.setLayoutParams(new ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        swipeLayout.setOnRefreshListener(this);

        // Pick this layout when a refresh is triggered.
        swipeLayout.setColorScheme(
                R.color.group_state_shortage,
                R.color.group_state_exact,
                R.color.group_state_surplus,
                R.color.group_state_no_wish);

        return swipeLayout;
    }

    @Override
    public void onRefresh() {
        // GA
        EasyTracker.getTracker(getContext()).sendEvent("App","Refresh","Groups",null);

        // Resets the activity's refresh time for this fragment, then loads through the same path
        // as onResume.
        getStandByActivity().resetLastRefreshTime(this);
        loadData();
    }


    @Override
    public void onFragmentSelected() {
        // GA
    	final String name = TAG;
    	EasyTracker.getTracker(getContext()).sendView(name);
	    Log.w(name, "[Analytics] Send view: " + name);

    }


    @Override
    public void onRefreshDone() {
        //NOT USED
    }

    public void loadData() {
        // Deferred until the activity can supply the service. The callback stores it and starts
        // the worker thread.
        mainActivity.requestService(this::onStandByServiceReady);
    }


    protected void onStandByServiceReady(final StandByService es) {
    	Log.w(TAG, "[GroupOverviewFragment] onStandByServiceReady");
	    self.es=es;
    	loadActivitySpecificData();
    }


    public void loadActivitySpecificData() {

        // Load on a background thread, refreshing the groups first when needed
        (new Thread(() -> {
            long start;
            try {
                {
                    // Both runnables are called with run() on this worker thread, so they execute
                    // in sequence. A due refresh finishes before the get starts.
                    start = System.currentTimeMillis();
                    // Starts the swipe indicator. onGroupsOverviewGetResponse stops it.
                    mainActivity.startRefreshing(swipeLayout);
                    needRefresh = getStandByActivity().needRefresh(self);
                    if (needRefresh) {
                        // Records now as this fragment's latest refresh before the refresh
                        // runnable starts.
                        getStandByActivity().setLatestRefreshNow(self);
                        new GroupsOverviewRefreshRunnable(es.getMobileAgent(), new GroupsOverviewRefreshRunnable.Request(), new GroupsOverviewRefreshRunnable.Response(), es).run();
                    }


                    // The get request turns on both the run-now filter and the actual-change
                    // filter.
                    new GroupsOverviewGetRunnable(
                            es.getMobileAgent()
                            ,	new GroupsOverviewGetRunnable.Request().setRunNowFilterEnabled(true).setRunActualChangeFilter(true)
                            ,	new GroupsOverviewGetRunnable.Response()
							,   es).run();

                    // Wall-clock time for the whole load. For example, start 1000 and end 1450
                    // logs 450 ms.
                    final long took = System.currentTimeMillis()-start;
                    final String tookStr = "Loading groupsoverview took; " + took + " ms";
                    Log.w(TAG, tookStr);
                    mainActivity.runOnUiThread(self::processActivitySpecificData);

                }
            } catch (Throwable t) {
                // Any throwable from the loading steps, including a null service, is printed and
                // shown as an alert on the UI thread.
                t.printStackTrace();
                mainActivity.runOnUiThread(() -> Crouton.showText(mainActivity, "Could not execute: getGroupsOverview", Style.ALERT, mainActivity.getContentFrame()));
            }
        })).start();
    }

    public void processActivitySpecificData() {
    }



    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Set title
        mainActivity.setTitleByClass(this);

        // Fetch data from server
        loadData();

    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

        // Process deselection
        onFragmentDeselected();
    }

    @Override
    public void onFragmentDeselected() {

    }

    /* Options menu */


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuInflater inflater = getActivity().getMenuInflater();
        // Drops whatever items are present and inflates the main menu again, so this fragment
        // shows the same items each time.
        menu.clear();
        inflater.inflate(R.menu.main, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When the activity reports being offline, the selection is consumed here and no refresh
        // starts.
        if (getStandByActivity().notifyIfOffline()) return true;

        switch(item.getItemId()) {
            case R.id.action_refresh:
                onRefresh();
                break;
        }

        // Other items, and the refresh item after onRefresh runs, also go to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void refresh(boolean _byUser) {
        //DISABLED
    }

    @Override
    protected ModelListAdapter<GroupSlot> onCreateModelListAdapter(Context context) {
        return new GroupsOverviewAdapter(context);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        Log.d(TAG, "onViewCreated");
        try {
            // Set the empty TextView
            setEmptyText(getString(R.string.group_overview_loading));
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int getTitleId() {
        return R.string.tab_groups;
    }

    @Override
    public int getIconId() {
        return 0;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // custom list items may have headers...
        position -= l.getHeaderViewsCount();
        // The position was shifted by the header count so it indexes the adapter data. For
        // example, with one header a click on row 3 reads item 2. A null item ends the click.
        GroupSlot item = getListAdapter().getItem(position);
        if(item == null)
            return;

        // Identify the specific group and pass the groupId to the Details fragment
        Bundle b = new Bundle();
        b.putString("groupId", item.getOwnerId());
        final long now = System.currentTimeMillis();
        final long start = item.getStart();
        final long startPlusOne = start + 1;
        // Passes start+1 for a slot that has not begun and the current time otherwise. For
        // example, with now 900, start 1000 gives 1001 and start 800 gives 900.
        b.putLong(GroupsDetailsFragment.TIME_EXTRA_FIELD, item.getStart() >= now ? startPlusOne : now);

        // Instantiate the GroupsDetailsFragment
        GroupsDetailsFragment fragment = new GroupsDetailsFragment();
        fragment.setArguments(b);

        // Present the GroupsDetailsFragment
        mainActivity.setFragment(fragment, "Details", GroupsDetailsFragment.class.getName(), true);
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
        // Detaches the adapter once the superclass has torn down the view.
        setListAdapter(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Subscribe
    public void onGroupsOverviewRefreshResponse(GroupsOverviewRefreshRunnable.Response _response) {
        // doneRefresh runs first, whether or not the refresh failed. Only a failure shows an
        // alert, after any alert already on screen is cleared.
        doneRefresh(_response);
        Log.i(TAG, "onGroupsOverviewRefreshResponse");
        // Process error cases
        Throwable t = _response.getThrowable();
        if(t != null) {
            Crouton.cancelAllCroutons();
            Crouton.showText(getActivity(), t.getMessage(), Style.ALERT, ((MainActivity)getActivity()).getContentFrame());
        }
    }

    @Subscribe
    public void onGroupsOverviewGetResponse(GroupsOverviewGetRunnable.Response _response) {
        Log.i(TAG, "onGroupsOverviewGetResponse");

        // A null result becomes an empty list. Null and empty both set the none-found text, and
        // the rest of the method still runs on the empty list.
        list = _response.getResult();

        if (list == null) {
            list = new ArrayList<GroupSlot>();
            try {
                setEmptyText(getString(R.string.group_overview_nonefound));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if(list.size() == 0) {
            try {
                setEmptyText(getString(R.string.group_overview_nonefound));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        Comparator<GroupSlot> cVar; //Var comparator
        Comparator<GroupSlot> cStart; //Shortage comparator

        cVar = new Comparator<GroupSlot>() {
            @Override
            public int compare(GroupSlot g1, GroupSlot g2) {
                // Nulls sort first. Slots compare case-insensitively by owner name, falling back
                // to owner id when the name is null. For example, beta and Alpha order Alpha
                // first. Ops and ops compare equal, so a set keeps only the first one added.
                if(g1 == null && g2 == null) {
                    return 0;
                }
                if(g1 == null) {
                    return -1;
                }
                if(g2 == null) {
                    return 1;
                }
                String a = g1.getOwnerName();
                if(a == null) {
                    a = g1.getOwnerId();
                }
                String b = g2.getOwnerName();
                if(b == null) {
                    b = g2.getOwnerId();
                }
                if(b != null && a != null) {
                    return a.compareToIgnoreCase(b);
                }
                // Reached only when a key is still null. A null key sorts before a non-null one,
                // and two null keys are equal.
                return a == null ? (b == null ? 0 : -1) : 1;
            }
        };


	    // Sorts on the start of the slot
	    cStart = new Comparator<GroupSlot>() {
		    public int compare(GroupSlot g1, GroupSlot g2) {

			    // True only when both are null.
			    if((g1 == null || g2 == null) &&  g1 == g2) {
				    return 0;
			    }
			    if(g1 == null) {
				    return -1;
			    }
			    if(g2 == null) {
				    return 1;
			    }

			    // g1 and g2 are NOT null
			    if(g1.getStart() == g2.getStart()) {
				    // Equal starts compare as 0, so sortedShortage keeps just one slot per start
				    // time.
				    return 0;
			    }
			    if (g1.getStart() < g2.getStart()) {
				    return -1;
			    } else if (g1.getStart() > g2.getStart()) {
				    return 1;
			    }

			    return 0;
		    }
	    };


        sortedCurrent = new TreeSet<GroupSlot>(cVar);

        Iterator<GroupSlot> gsi = null;

        // First pass removes each element it visits from list and adds non-null slots to
        // sortedCurrent. It stops right after the second null, leaving any later elements in list
        // for the next passes.
        nulls = 0;
        gsi = list.iterator();
        while (gsi.hasNext()) {
            GroupSlot gsn = gsi.next();
            gsi.remove();
            if (gsn != null) {
                try {
                    sortedCurrent.add(gsn);
                } catch (Exception ex) {
                    // If an add throws, it is logged and that slot is skipped.
                    Log.w(TAG, "Null detection, failed next: " + gsn.toString());
                }
                continue;
            }

            if (++nulls == 2) {
                break;
            }
        }

        sortedShortage = new TreeSet<GroupSlot>(cStart);

        Iterator<GroupSlot> gsn = null;

        // Second pass drains what the first left and adds non-null slots by start time. nulls
        // keeps its count from the first pass, so this pass stops after the third null seen in
        // total.
        gsn = list.iterator();
        while (gsn.hasNext()) {
            GroupSlot gsna = gsn.next();
            gsn.remove();
            if (gsna != null) {
                sortedShortage.add(gsna);
                continue;
            }
            if (++nulls == 3) {
                break;
            }
        }

        sortedAll = new TreeSet<GroupSlot>(cVar);

        nulls = 0;
        // Third pass drains the rest, adding each slot that sortedCurrent does not already hold by
        // name. contains goes through cVar, not equals.
        gsn = list.iterator();
        while (gsn.hasNext()) {
            GroupSlot gsna = gsn.next();
            gsn.remove();
            if(!sortedCurrent.contains(gsna)) {
                sortedAll.add(gsna);
            }
        }

        // list is now empty. It is rebuilt in fixed order: a GroupSlot(2) entry, then the
        // start-sorted slots or a GroupSlot(11) entry when there are none, then a GroupSlot(1)
        // entry with the name-sorted current slots, then a GroupSlot(3) entry with any remaining
        // slots.
        list.add(new GroupSlot(2));

        if(sortedShortage.size() > 0) {
            list.addAll(sortedShortage);
        }
        else {
            list.add(new GroupSlot(11));
        }

        list.add(new GroupSlot(1));
        list.addAll(sortedCurrent);

        list.add(new GroupSlot(3));
        if(sortedAll.size() > 0) {
            list.addAll(sortedAll);
        }

        getListAdapter().setData(list);
        getListAdapter().notifyDataSetChanged();

        // Job done, stop refreshing
        Log.i(TAG, "Stop swipelayout refreshing for " + getClass().getCanonicalName().toString());
        // Stops the indicator that the worker thread started.
        swipeLayout.setRefreshing(false);
    }

}
