/*
 * Shows the list of incident rows from AlarmsOverviewRefreshRunnable and lets the user start a new
 * alarm from a floating button. A load starts in onViewCreated, in onFragmentSelected, on
 * swipe-down and from the refresh menu item. Each load gets the StandByService from MainActivity
 * and runs the request synchronously on a new worker thread. The results come back through two
 * Otto subscriptions: the overview response replaces the rows, and the alarm-send response shows a
 * success or failure message. Both stop the swipe spinner.
 */
package com.velrovia.standby_vanilla.fragments.drawermenu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.adapters.AlarmListAdapter;
import com.velrovia.standby_vanilla.app.AlarmComposeActivity;
import com.velrovia.standby_vanilla.app.BaseActivity;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.backend_entities.incident.Incident_row;
import com.velrovia.standby_vanilla.callbacks.onStandByServiceReady;
import com.velrovia.standby_vanilla.common.ModelListAdapter;
import com.velrovia.standby_vanilla.common.StandByListTabFragment;
import com.velrovia.standby_vanilla.runnables.AlarmSendRunnable;
import com.velrovia.standby_vanilla.runnables.AlarmsOverviewRefreshRunnable;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.EasyTracker;
import com.melnykov.fab.FloatingActionButton;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.List;

public class AlarmFragment extends StandByListTabFragment<Incident_row> implements SwipeRefreshLayout.OnRefreshListener {		
	
	private static final String TAG = AlarmFragment.class.getCanonicalName();

    /**
     * Lets the anonymous callbacks below call back into this fragment.
     */
    private final AlarmFragment self = this;
    /**
     * Set just before loadActivitySpecificData starts the thread that reads it.
     */
    private StandByService es = null;

    private boolean needRefresh = false;

    private FloatingActionButton _fab;

    /**
     * Key under which an incident id is passed as an intent extra.
     */
    public static final String EXTRA_INCIDENT_ID = "incident_id";

    MainActivity ma;
    SwipeRefreshLayout swipeLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        Log.d(TAG, "onCreate");

        setHasOptionsMenu(false);
        // Cached at creation. loadData checks it for null before asking for the service.
        ma = (MainActivity)getActivity();
    }

    protected void onStandByServiceReady(StandByService es) {
        Log.w(TAG, "[AlarmFragment] onStandByServiceReady");
        self.es = es;
        // Load content specific data
        loadActivitySpecificData();
    }

    public void loadActivitySpecificData() {

        // Each call starts a separate thread, so loads triggered close together run in parallel.
        Thread t = new Thread( new Runnable() {
            @Override
            public void run() {

                try {
                    long t = System.currentTimeMillis();
                    ((MainActivity)getActivity()).startRefreshing(swipeLayout);

                    // Runs on this worker thread rather than on a separate executor.
                    new AlarmsOverviewRefreshRunnable(
                            es.getMobileAgent(),
                            new AlarmsOverviewRefreshRunnable.Request(),
                            new AlarmsOverviewRefreshRunnable.Response(), es
                    ).run();

                    // Elapsed wall time of the request, e.g. 1000 ms in and 1400 ms out gives 400.
                    t = System.currentTimeMillis() - t;
                    Log.w(TAG,"Loading alarms overview data took; " + t + " ms");
                } catch( Throwable e ) {
                    e.printStackTrace();
                    // Fetched again because the fragment may have been detached while the request
                    // ran. With no activity the thread ends without touching the UI.
                    final MainActivity activity = (MainActivity)getActivity();
                    if( activity == null ) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeLayout.setRefreshing(false);
                            Crouton.showText(activity, "Could not execute: AlarmsOverviewRefreshRunnable", Style.ALERT,
                                    activity.getContentFrame());
                        } });
                }
            }
        } );
        t.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG,"onResume");
        ((BaseActivity)getActivity()).setTitleByClass(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG,"onPause");
        onFragmentDeselected();
    }

    protected ModelListAdapter<Incident_row> onCreateModelListAdapter(Context context) {

        return new AlarmListAdapter( getActivity() );
    }

    @Override
    public void onFragmentDeselected() {

        Log.d(TAG, "onFragmentDeselected");
    }

    @Override
    public void onFragmentSelected() {

        Log.d(TAG, "onFragmentSelected");
        EasyTracker.getTracker(getContext()).sendView(TAG);
        Log.w(TAG, "[Analytics] Send view: " + TAG);

        // Selecting the tab reloads the list even when onViewCreated has already loaded it.
        loadData();
    }

    public void loadData() {

        // Before onCreate has set ma, a load request does nothing.
        if( ma == null ) {
            return;
        }

        // Launch service request
        ma.requestService( new onStandByServiceReady() {
            @Override
            public void onStandByServiceReady(StandByService es) {
                // Forwarded so es is stored on this fragment before loading begins.
                self.onStandByServiceReady( es );
            }
        } );
    }

    @Override
    public void onRefreshDone() {

        Log.d(TAG, "onRefreshDone()");
    }

    @Override
    public void refresh(boolean forced) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated( savedInstanceState );
        Log.d(TAG, "onActivityCreated");
    }

    public void processActivitySpecificData() {

    }

    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        Log.d(TAG, "onCreateView");
        // With a null parent, the layout params of the layout's root are not applied.
        View v = inflater.inflate( R.layout.alarm_overview_fragment, null );

        // The button opens the compose screen and is later tied to list scrolling in
        // onViewCreated.
        _fab = (FloatingActionButton) v.findViewById(R.id.fab);
        _fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                createNewAlarm();
            }
        });

        // Attach refresh listener and colours to the SwipeRefreshLayout from the layout
        swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        // The swipe container comes from the layout, so no wrapping is needed as in a view built
        // in code.
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorScheme(
                R.color.group_state_shortage,
                R.color.group_state_exact,
                R.color.group_state_surplus,
                R.color.group_state_no_wish);

        return v;
    }

    private void createNewAlarm() {

        Intent intent = new Intent(getActivity(), AlarmComposeActivity.class);
        startActivity(intent);
    }

    @Override
    public void onRefresh() {

        EasyTracker.getTracker(getContext()).sendEvent("App", "Refresh", "Alarms", null);
        // Clears this fragment's recorded refresh time before the user-triggered load.
        getStandByActivity().resetLastRefreshTime(self);
        loadData();
    }

    @Override
    public void onViewCreated( View v, Bundle savedInstanceState ) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(v, savedInstanceState);

        // _fab was assigned in onCreateView, which runs before this method, so it is non-null
        // here.
        ListView listView = this.getListView();

        // Attach listview to FAB button for autohide
        _fab.attachToListView( listView );

        // Load data
        loadData();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        super.onPrepareOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        // When notifyIfOffline returns true, the item is consumed without refreshing.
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

        return super.onOptionsItemSelected(item);
    }

    @Subscribe
    public void onAlarmsOverviewRefreshResponse( AlarmsOverviewRefreshRunnable.Response returns ) {

        // Rows change only when the result is error-free and non-empty. An empty or null result
        // keeps the rows already shown. The spinner stops in every case.
        if( returns.getThrowable() == null ) {
            List<Incident_row> alarmOverviewListItems = returns.getResult();

            if(alarmOverviewListItems != null && alarmOverviewListItems.size() != 0) {
                getListAdapter().setData(alarmOverviewListItems);
            }
        }
        swipeLayout.setRefreshing(false);
    }

    @Subscribe
    public void onAlarmSendResponse( AlarmSendRunnable.Response returns ) {

        // A failed send shows no message here; only the spinner is stopped.
        if( returns.getThrowable() == null ) {
            Boolean success = returns.getResult();
            // A null result returns before the spinner is stopped.
            if( success == null ) { return; }
            Log.w(TAG, "Alarms overview: " + success);

            // Safe to unbox because null was ruled out above.
            if( success ) {
                Crouton.showText( ma, getResources().getString(R.string.alarm_send_success), Style.CONFIRM,
                        ((MainActivity)getActivity()).getContentFrame());
            } else {
                Crouton.showText( ma, getResources().getString(R.string.alarm_send_failed), Style.ALERT,
                        ((MainActivity)getActivity()).getContentFrame());
            }
        }

        swipeLayout.setRefreshing(false);
    }

    // Implementation(s)

    @Override
    public int getTitleId() {
        // Title resource used for this tab.
        return R.string.tab_alarms;
    }

    @Override
    public int getIconId() {
        // Zero means no icon resource.
        return 0;
    }

    @Override
    public Handler getRefreshHandler() {
        // No refresh handler is provided for this fragment.
        return null;
    }
}
