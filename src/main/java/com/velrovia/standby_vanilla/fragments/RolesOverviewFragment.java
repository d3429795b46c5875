/*
 * Shows a name-sorted list of groups and opens a group's details when a row is tapped. A load
 * starts on resume, on swipe-down or from the refresh menu item. Each load asks MainActivity for
 * the StandByService and then runs a RolesRefreshRunnable on a new worker thread.
 * onRolesRefreshResponse receives the RolesRefreshRunnable.Response through an Otto subscription
 * and updates the adapter, the empty text and the swipe spinner on the fragment. The worker thread
 * only touches the UI through runOnUiThread, for its failure message.
 */
package com.velrovia.standby_vanilla.fragments;

import android.content.Context;
import android.content.Intent;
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
import com.velrovia.standby_vanilla.adapters.RolesOverviewAdapter;
import com.velrovia.standby_vanilla.app.BaseActivity;
import com.velrovia.standby_vanilla.app.GroupsDetailsActivity;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.backend_entities.Group;
import com.velrovia.standby_vanilla.callbacks.onStandByServiceReady;
import com.velrovia.standby_vanilla.common.ModelListAdapter;
import com.velrovia.standby_vanilla.common.StandByListTabFragment;
import com.velrovia.standby_vanilla.runnables.RolesRefreshRunnable;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.EasyTracker;
import com.velrovia.standby_vanilla.util.ListFragmentSwipeRefreshLayout;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

@Deprecated
public class RolesOverviewFragment extends StandByListTabFragment<Group> implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = RolesOverviewFragment.class.getCanonicalName();

    /**
     * Lets the anonymous callbacks and runnables below reach this fragment's members, such as es
     * and onStandByServiceReady.
     */
    private final RolesOverviewFragment self = this;
    /**
     * Set in onStandByServiceReady just before loadActivitySpecificData starts the worker thread
     * that reads it, so the thread never sees it unset.
     */
    private StandByService es = null;

    private boolean needRefresh = false;

    /**
     * Holds the data of the latest response; it becomes null when a response carries no data.
     */
    private Set<Group> set = new HashSet<Group>();
    /**
     * Sorted copy of set that is handed to the adapter, because a HashSet has no order.
     */
    private ArrayList<Group> list = new ArrayList<Group>();

    MainActivity ma;
    SwipeRefreshLayout swipeLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"onCreate");
        setHasOptionsMenu(false);
        // Cached at creation and used by loadData and the worker thread; a host that is not a
        // MainActivity makes this cast throw ClassCastException.
        ma = (MainActivity)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG,"onCreateView");

        // Manually create and attach SwipeRefreshLayout (+childs)
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Wraps the list view built by the superclass so a pull-down gesture on the list calls
        // onRefresh.
        swipeLayout = new ListFragmentSwipeRefreshLayout(container.getContext(), this);
        swipeLayout.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        swipeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        swipeLayout.setOnRefreshListener(this);
        // The four colour resources cycle in the refresh spinner.
        swipeLayout.setColorScheme(
                R.color.group_state_shortage,
                R.color.group_state_exact,
                R.color.group_state_surplus,
                R.color.group_state_no_wish);
        return swipeLayout;
    }

    @Override
    public void onRefresh() {

        EasyTracker.getTracker(getContext()).sendEvent("App", "Refresh", "Roles", null);
        // Clears this fragment's recorded refresh time before a user-triggered load; the worker
        // thread then sets it again.
        getStandByActivity().resetLastRefreshTime(self);
        loadData();
    }

    @Override
    public void onFragmentSelected() {
        EasyTracker.getTracker(getContext()).sendView(TAG);
        Log.w(TAG, "[Analytics] Send view: " + TAG);
    };

    public void onFragmentDeselected() {};

    /**
     * Starts the chain requestService, then onStandByServiceReady, then loadActivitySpecificData.
     * Each call starts its own worker thread, so a resume followed by a swipe runs two requests.
     */
    public void loadData() {

         // Launch service request
        ma.requestService(new onStandByServiceReady() {
            @Override
            public void onStandByServiceReady(StandByService es) {
                self.onStandByServiceReady(es);
            }
        });
    }

    protected void onStandByServiceReady(StandByService es) {

        Log.w(TAG,"[GroupOverviewFragment] onStandByServiceReady");
        self.es = es;

        // Load content specific data
        loadActivitySpecificData();
    }

    public void loadActivitySpecificData() {

        // Runs the request off the UI thread so the network call does not block the screen.
        Thread t = new Thread( new Runnable(){

            @Override
            public void run() {

                try {

                    long t = System.currentTimeMillis();
                    // Shows the spinner; onRolesRefreshResponse or the catch block below turns it
                    // off.
                    ma.startRefreshing(swipeLayout);

                    // The refresh time is recorded before the request, so it is set even when the
                    // request throws.
                    getStandByActivity().setLatestRefreshNow(self);
                    // run() is called directly, so the request runs synchronously on this worker
                    // thread.
                    new RolesRefreshRunnable( es.getMobileAgent(), new RolesRefreshRunnable.Request(), new RolesRefreshRunnable.Response(), es ).run();

                    // Elapsed wall time of the request, e.g. start 1000 and end 1250 give 250 ms.
                    t = System.currentTimeMillis() - t;
                    Log.w(TAG,"Loading roles took; " + t + " ms");

                    // Posted only when the request returns without throwing.
                    ma.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            self.processActivitySpecificData();
                        }
                    });

                } catch (Throwable e) {
                    // Catches any Throwable, including Errors. The UI changes are posted to the UI
                    // thread because this code runs on the worker thread.
                    e.printStackTrace();
                    ma.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeLayout.setRefreshing(false);
                            Crouton.showText(ma, "Could not execute: getGroups [roles]", Style.ALERT,
                                    ma.getContentFrame());
                        } });
                }
            }
        });
        t.start();
    }

    protected ModelListAdapter<Group> onCreateModelListAdapter(Context context) {

        // Supplies the adapter that getListAdapter returns in the methods below.
        return new RolesOverviewAdapter(context);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated( view, savedInstanceState );
        Log.d(TAG,"onViewCreated");

        try {
            // Shown until a response arrives. getString throws when the fragment is not attached,
            // so that failure is only logged.
            setEmptyText(getString(R.string.group_overview_loading));
        } catch( Exception e ) {
            e.printStackTrace();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        Group content;

        // Header rows are counted in position but not in the adapter. With one header, a tap at
        // position 3 reads adapter item 2.
        int headers = l.getHeaderViewsCount();
        position = position - headers;
        content = getListAdapter().getItem( position );
        // A null item opens nothing.
        if( content == null ) {
            return;
        }
        Bundle b = new Bundle();
        b.putString("groupId",content.getId());
        // The click time goes along with the group id as an extra for the details screen.
        b.putLong("time", System.currentTimeMillis());
        Intent i = new Intent( getActivity(), GroupsDetailsActivity.class );
        i.putExtras(b);
        startActivity(i);	}

    @Subscribe
    public void onRolesRefreshResponse( RolesRefreshRunnable.Response response ) {

        // Called before the error check, so it runs for failed responses too.
        doneRefresh( response );

        Log.i(TAG, RolesRefreshRunnable.class.getSimpleName() );
        Throwable t = response.getThrowable();
        if( t != null ) {
            // Clears pending croutons so only this error message shows.
            Crouton.cancelAllCroutons();
            Crouton.showText(getActivity(), t.getMessage(), Style.ALERT,
                    ((MainActivity)getActivity()).getContentFrame());
            // On error the method returns early, so the rows already shown stay in place.
            return;
        }

        // A null or empty result clears the previous rows from the adapter and shows the empty
        // text.
        set = response.getData();
        if( set != null && set.size() > 0 ) {

            list = new ArrayList<Group>( set );
            // Sorts ascending with String.compareTo, which is case-sensitive: "Zulu" sorts before
            // "alpha".
            Collections.sort( list, new Comparator<Group>() {

                @Override
                public int compare(Group o1, Group o2) {

                    return o1.getName().compareTo( o2.getName() );
                }

            });

            // The adapter gets the new list first and is then told to redraw.
            getListAdapter().setData(list);
            getListAdapter().notifyDataSetChanged();

        } else {
            getListAdapter().setData(new ArrayList<Group>());
            getListAdapter().notifyDataSetChanged();
            try {
                setEmptyText(getString(R.string.group_overview_nonefound));
            } catch( Exception e ) {
                e.printStackTrace();
            }
        }

        Log.i(TAG, "Stop swipelayout refreshing for " + this.getClass().getCanonicalName().toString());
        // Reached only when the response carries no error.
        swipeLayout.setRefreshing(false);
    }

    public void processActivitySpecificData() {

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG,"onResume");
        ((BaseActivity)getActivity()).setTitleByClass(this);
        // Reloads every time the fragment resumes, including when the user comes back from
        // GroupsDetailsActivity.
        loadData();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG,"onPause");
        onFragmentDeselected();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG,"onDestroyView");
        super.onDestroyView();

        // Releases the adapter together with the view hierarchy.
        setListAdapter( null );
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);

        MenuInflater inflater = getActivity().getMenuInflater();

        // Clears all items already in the menu, so the menu shows only the items of R.menu.main.
        menu.clear();
        inflater.inflate(R.menu.main, menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        // When notifyIfOffline returns true, the event is consumed before any item is handled,
        // including refresh.
        if( getStandByActivity().notifyIfOffline() ) {
            return true;
        }
        switch( item.getItemId() ) {

            case R.id.action_refresh:
                onRefresh();
                break;
            default:
                break;
        }
        // The refresh item still goes on to the superclass after onRefresh.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public int getTitleId() {
        // Title resource used for this tab.
        return R.string.tab_groups;
    }

    @Override
    public int getIconId() {
        // Zero means no icon resource.
        return 0;
    }

    @Override
    public void onRefreshDone() {

    }

    @Override
    public void refresh(boolean forced) {
    }
}
