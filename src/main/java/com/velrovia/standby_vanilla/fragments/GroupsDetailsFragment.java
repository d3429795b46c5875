/*
 * Shows one group's user slots at a chosen planning time as a swipe-to-refresh list tab, and opens
 * a message compose screen addressed to a slot's owner when a row is tapped. Loading runs
 * loadData, then the activity's requestService callback, then onStandByServiceReady, then
 * loadActivitySpecificData, which runs a refresh request for _time and then a get request for
 * mGroupId on a new thread. The two Otto @Subscribe handlers receive those requests' response
 * types: a refresh error shows an alert, and a get result fills the adapter and stops the spinner.
 * _time is set from the arguments and from the date-time dialog, and any change is followed by
 * loadData.
 */
package com.velrovia.standby_vanilla.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.adapters.GroupsDetailsAdapter;
import com.velrovia.standby_vanilla.app.BaseActivity;
import com.velrovia.standby_vanilla.app.MessageComposeActivity;
import com.velrovia.standby_vanilla.app.StandByApplication;
import com.velrovia.standby_vanilla.callbacks.onStandByServiceReady;
import com.velrovia.standby_vanilla.common.ModelListAdapter;
import com.velrovia.standby_vanilla.common.StandByListTabFragment;
import com.velrovia.standby_vanilla.model.UserSlot;
import com.velrovia.standby_vanilla.runnables.GroupsDetailsGetRunnable;
import com.velrovia.standby_vanilla.runnables.GroupsDetailsRefreshRunnable;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.DateFormatter;
import com.velrovia.standby_vanilla.util.EasyTracker;
import com.velrovia.standby_vanilla.util.ListFragmentSwipeRefreshLayout;
import com.squareup.otto.Subscribe;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

public class GroupsDetailsFragment extends StandByListTabFragment<UserSlot> implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = GroupsDetailsFragment.class.getCanonicalName();
    /**
     * Lets the anonymous callbacks and runnables below reach this fragment's members and methods.
     */
    private final GroupsDetailsFragment self = this;
    SwipeRefreshLayout swipeLayout;
    BaseActivity ma;
    private StandByService standByService = null;
    private String mGroupId;
    /**
     * Defaults to the fragment's creation time. The "time" argument and the date-time dialog
     * overwrite it, and values of 1 or less blank the heading.
     */
    private long _time = System.currentTimeMillis();
    /**
     * Set only by the dialog's "Now" button and reset to false by the OK handler that consumes it.
     */
    private boolean _forceNow = false;
    /**
     * Holds the most recently built date-time dialog; the button handlers read the pickers from
     * it.
     */
    private AlertDialog alertDialog;
    private AppSettings _appSettings;
    /**
     * Boxed value, so the menu code treats null the same as false.
     */
    private Boolean _showAgendaTimePicker;

    public static final String TIME_EXTRA_FIELD = "time";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        // The arguments bundle is read without a null check; this id is sent with the get request.
        mGroupId = args.getString("groupId");

        // Without this key, _time keeps the creation time set in its initializer.
        if (args.containsKey(TIME_EXTRA_FIELD)) {
            _time = args.getLong(TIME_EXTRA_FIELD);
        }

        StandByApplication app = (StandByApplication) getActivity().getApplication();
        _appSettings = app.getAppSettings();
        // This setting controls whether the date-time picker menu item and the planning heading
        // are shown.
        _showAgendaTimePicker = _appSettings.getBoolSetting("page_dashboard_create_alarm");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // The detail layout is tagged and added straight to the container. Any earlier view with
        // the same tag is removed first, so recreating the view does not stack copies.
        View details = inflater.inflate(R.layout.group_details_fragment, null);
        details.setTag(TAG);
        View previous = container.findViewWithTag(TAG);
        if (previous != null) {
            container.removeView(previous);
        }
        container.addView(details);
        // The base class's list view is wrapped in a swipe layout, and that wrapper becomes the
        // fragment's root view.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        swipeLayout = new ListFragmentSwipeRefreshLayout(container.getContext(), this);
        swipeLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        swipeLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        swipeLayout.setOnRefreshListener(this);
        // The spinner cycles through the four group-state colours.
        swipeLayout.setColorScheme(R.color.group_state_shortage, R.color.group_state_exact, R.color.group_state_surplus, R.color.group_state_no_wish);
        return swipeLayout;
    }

    /**
     * Intentionally empty.
     */
    @Override
    public void onRefreshDone() {
    }

    /**
     * Does nothing. Reloads are started by onRefresh, onResume, onFragmentSelected and the menu
     * actions.
     */
    @Override
    public void refresh(boolean forced) {

    }

    /**
     * Runs on a swipe gesture: it logs an analytics event, resets the activity's last-refresh time
     * for this fragment, and reloads.
     */
    @Override
    public void onRefresh() {
        EasyTracker tracker = EasyTracker.getTracker(getContext());
        tracker.sendEvent("App", "Refresh", "GroupDetails", null);

        ((BaseActivity) getActivity()).resetLastRefreshTime(this);
        loadData();
    }

    /**
     * Each time this tab is selected, an analytics view hit is sent and the data is reloaded.
     */
    @Override
    public void onFragmentSelected()
    {
        super.onFragmentSelected();
        EasyTracker easyTracker = EasyTracker.getTracker(getContext());
        easyTracker.sendView(TAG);
        Log.w(TAG, "[Analytics] Send view: " + TAG);
        loadData();
    }


    /**
     * ma is stored here so the background thread can later post UI work to the activity. The
     * service callback may run after this method returns.
     */
    public void loadData() {
        ma = (BaseActivity) getActivity();
        ma.requestService(
            new onStandByServiceReady() {
                @Override
                public void onStandByServiceReady(StandByService standByService) {
                self.onStandByServiceReady(standByService);
                }
            }
        );
    }

    /**
     * The service is kept in a field for the background thread to use, and loading starts
     * immediately.
     */
    protected void onStandByServiceReady(StandByService standByService) {
        Log.w(TAG, "[GroupDetailsFragment] onStandByServiceReady");
        self.standByService = standByService;
        loadActivitySpecificData();
    }


    /**
     * Both requests run synchronously, one after the other, on a new thread, so the get request
     * starts only after the refresh run returns. If either throws anything, the catch stops the
     * spinner and shows an alert on the UI thread.
     */
    public void loadActivitySpecificData() {
        new Thread(new Runnable() {
            public void run() {
                try {
                    // Measures the combined time of both requests; the duration is only logged.
                    long start = System.currentTimeMillis();

                    ((BaseActivity) getActivity()).startRefreshing(swipeLayout);
                    ((BaseActivity) getActivity()).setLatestRefreshNow(self);

                    // The refresh request carries the current planning time.
                    GroupsDetailsRefreshRunnable groupsDetailsRefreshRunnable = new GroupsDetailsRefreshRunnable(
                            standByService.getMobileAgent(),
                            new GroupsDetailsRefreshRunnable.Request().setTime(_time),
                            new GroupsDetailsRefreshRunnable.Response(),
                            standByService
                    );

                    groupsDetailsRefreshRunnable.run();


                    // The get request carries only the group id.
                    GroupsDetailsGetRunnable groupsDetailsGetRunnable = new GroupsDetailsGetRunnable(
                            standByService.getMobileAgent(),
                            new GroupsDetailsGetRunnable.Request(mGroupId),
                            new GroupsDetailsGetRunnable.Response(),
                            standByService
                    );
                    groupsDetailsGetRunnable.run();

                    long end = System.currentTimeMillis();
                    long duration = end-start;

                    Log.w(TAG, "Loading group details took; " + duration + " ms");

                    // Runs only after both requests finish without throwing.
                    ma.runOnUiThread(new Runnable() {
                        public void run() {
                            self.processActivitySpecificData();
                        }
                    });
                } catch (Throwable e) {
                    e.printStackTrace();
                    ma.runOnUiThread(new Runnable() {
                        public void run() {
                            swipeLayout.setRefreshing(false);
                            Crouton.showText(ma, "Could not execute get group details", Style.ALERT);
                        }
                    });
                }
            }
        }).start();
    }




        /**
         * Empty; the list is filled by onGroupsDetailsGetResponse instead.
         */
        public void processActivitySpecificData() {

    }




    /**
     * Reloads on every resume, so coming back from the compose screen fetches fresh data.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }


    /**
     * The menu is cleared before the main menu is inflated, so preparing it again does not add
     * duplicate items.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuInflater inflater = getActivity().getMenuInflater();
        menu.clear();
        inflater.inflate(R.menu.main, menu);
        // The picker item is shown only when the setting is true; null counts as false.
        if (_showAgendaTimePicker != null && _showAgendaTimePicker)
            menu.findItem(R.id.action_datetime_picker).setVisible(true);
        else
            menu.findItem(R.id.action_datetime_picker).setVisible(false);

        // These account and settings items from the shared main menu are hidden on this screen.
        menu.findItem(R.id.action_settings_profile).setVisible(false);
        menu.findItem(R.id.action_settings_two_level_login).setVisible(false);
        menu.findItem(R.id.action_settings_geofence).setVisible(false);
        menu.findItem(R.id.action_about).setVisible(false);
        menu.findItem(R.id.action_logout).setVisible(false);

        super.onPrepareOptionsMenu(menu);

        if (_showAgendaTimePicker != null && _showAgendaTimePicker)
            displayDateTimeInHeading();
    }

    /**
     * Fills the refresh heading from _time. The "planning for" string, a line break and the
     * formatted date are joined, and any _time of 1 or less gives an empty heading.
     */
    private void displayDateTimeInHeading() {
        if (_time > 1) {
            //Display datetime in headings
            updateRefreshText(getResources().getString(R.string.planning_for) + "\n<br />" + DateFormatter.formatDateTime(getActivity(), new Date(_time)));
        } else  {
            updateRefreshText("");
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // While the activity reports being offline, every menu item is consumed here and none of
        // the cases below run.
        if (((BaseActivity) getActivity()).notifyIfOffline()) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.action_close:
                getActivity().finish();
                break;

            // The dialog is built, shown, and only then has its pickers preset, because the
            // pickers are found through the dialog after show().
            case R.id.action_datetime_picker:

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.menu_action__select_datetime);

                LayoutInflater inflater = getActivity().getLayoutInflater();
                builder.setView(inflater.inflate(R.layout.dialog_date_time_picker, null));

                final GroupsDetailsFragment self = this;
                builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // The "Now" path uses the current clock and clears the flag, so the next
                        // OK reads the pickers again.
                        if (self._forceNow) {
                            self._time = System.currentTimeMillis();
                            self._forceNow = false;
                        } else {
                            // The pickers are read from the alertDialog field, the dialog most
                            // recently created in this handler.
                            DatePicker datePicker = (DatePicker) alertDialog.findViewById(R.id.datepicker);
                            TimePicker timePicker = (TimePicker) alertDialog.findViewById(R.id.timepicker);
                            int year = datePicker.getYear(),
                                    month = datePicker.getMonth(),
                                    day = datePicker.getDayOfMonth(),
                                    hour = timePicker.getCurrentHour(),
                                    min = timePicker.getCurrentMinute();

                            Calendar c = Calendar.getInstance();
                            // Seconds and milliseconds are cleared. For example, picking 14:30 at
                            // 09:12:45.300 gives 14:30:00.000. The DatePicker
                            // month is zero-based, like Calendar's.
                            c.set(year, month, day, hour, min);
                            c.set(Calendar.SECOND, 0);
                            c.set(Calendar.MILLISECOND, 0);
                            self._time = c.getTimeInMillis();
                        }

                        // The heading is updated before the reload so it shows the new time at
                        // once.
                        displayDateTimeInHeading();
                        loadData();

                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                // Sets the flag and then clicks OK programmatically, so the same positive handler
                // applies the current time, updates the heading and reloads.
                builder.setNeutralButton(R.string.now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        self._forceNow = true;
                        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                    }
                });

                alertDialog = builder.create();

                alertDialog.show();


                // Set the selected date and time as default in the datetime picker
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(_time);
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);
                // HOUR_OF_DAY is 0–23, the same range that setCurrentHour takes.
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int min = c.get(Calendar.MINUTE);

                DatePicker datePicker = (DatePicker)alertDialog.findViewById(R.id.datepicker);
                TimePicker timePicker = (TimePicker)alertDialog.findViewById(R.id.timepicker);
                datePicker.updateDate(year, month, day);
                timePicker.setCurrentHour(hour);
                timePicker.setCurrentMinute(min);
                break;
            // Same steps as a swipe refresh, but the analytics label is "Agenda".
            case R.id.action_refresh:
                EasyTracker tracker = EasyTracker.getTracker(getContext());
                tracker.sendEvent("App", "Refresh", "Agenda", null);
                ((BaseActivity) getActivity()).resetLastRefreshTime(this);
                loadData();
                break;
        }

        // Handled items still return the superclass result, because the cases use break instead of
        // return.
        return super.onOptionsItemSelected(item);
    }




    /**
     * Supplies the adapter the base list fragment uses to show the user slots.
     */
    @Override
    protected ModelListAdapter<UserSlot> onCreateModelListAdapter(Context context) {
        return new GroupsDetailsAdapter(context);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated");

        // Failures while setting the empty text are printed and not rethrown.
        try {
            setEmptyText(getString(R.string.group_usersoverview_loading));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Acts only on failure: earlier croutons are cancelled so that only this error message shows.
     * A successful refresh changes nothing here.
     */
    @Subscribe
    public void onGroupsDetailsRefreshResponse(final GroupsDetailsRefreshRunnable.Response response) {
        Log.i(TAG, "onGroupsDetailsRefreshResponse");

        final Throwable throwable = response.getThrowable();

        if (throwable != null) {
            Crouton.cancelAllCroutons();
            Crouton.makeText(getActivity(), throwable.getMessage(), Style.ALERT).show();
        }
    }





    @Subscribe
    public void onGroupsDetailsGetResponse(final GroupsDetailsGetRunnable.Response response) {
        Log.i(TAG, "onGroupsDetailsGetResponse");

        // A null result is treated as an empty list.
        LinkedList<UserSlot> result = new LinkedList<UserSlot>();
        if (response.getResult() != null) {
            result.addAll(response.getResult());
        }

        // An empty result clears the adapter's earlier rows. The empty text shows only
        // when the list has no rows.
        getListAdapter().setData(result);
        if (result.size() == 0) {
            try {
                setEmptyText(getString(R.string.group_details_nonefound));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The spinner stops after every get response, whether it is empty or not.
        swipeLayout.setRefreshing(false);
    }


    /**
     * The click position is shifted by the number of list headers before it is used to look up a
     * slot. With one header, tapping position 3 selects item 2.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        position -= l.getHeaderViewsCount();
        super.onListItemClick(l, v, position, id);

        UserSlot selectedUserSlot = getListAdapter().getItem(position);

        Intent startChatActivity = new Intent(getActivity(), MessageComposeActivity.class);
        // The slot owner's id is passed as the "receivers" extra of the compose screen.
        startChatActivity.putExtra(
                "receivers",
                selectedUserSlot.getOwnerId()
        );

        startActivity(startChatActivity);
    }

    @Override
    public int getTitleId() {
        return R.string.tab_groups;
    }

    @Override
    public int getIconId() {
        // 0 means this tab supplies no icon resource.
        return 0;
    }

}
