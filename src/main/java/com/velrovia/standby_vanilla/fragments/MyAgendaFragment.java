/*
 * Shows the user's own availability slots in a pull-to-refresh list that reads every row of the
 * local slots_old table, and lets the user change availability from it. Loading is a chain:
 * loadData asks MainActivity for the service, onStandByServiceReady stores it, and a background
 * thread runs a backend refresh (only when the activity reports one is due) followed by a slot
 * fetch. The @Subscribe handler for the fetch response restarts the cursor loader, so the list
 * re-queries the table. The header's quick buttons build a slot running from now to a chosen
 * number of hours ahead. That slot optionally goes through a shortage precheck whose bus response
 * asks for confirmation, and is then stored by a slot-set call on another thread. Row taps and the
 * floating button open AgendaEditActivity with request code 1, and a successful result resets
 * refresh times and reloads.
 */
package com.velrovia.standby_vanilla.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.adapters.AgendaListAdapter;
import com.velrovia.standby_vanilla.agent.MobileAgent;
import com.velrovia.standby_vanilla.app.AgendaEditActivity;
import com.velrovia.standby_vanilla.app.BaseActivity;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.callbacks.onStandByServiceReady;
import com.velrovia.standby_vanilla.data_deprecated.SqliteCursorLoader;
import com.velrovia.standby_vanilla.data_deprecated.Storage;
import com.velrovia.standby_vanilla.model.Slot_Old;
import com.velrovia.standby_vanilla.runnables.ShortagePrecheckRunnable;
import com.velrovia.standby_vanilla.runnables.SlotGetRunnable;
import com.velrovia.standby_vanilla.runnables.SlotRefreshRunnable;
import com.velrovia.standby_vanilla.runnables.SlotSetRunnable;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.Constants;
import com.velrovia.standby_vanilla.util.EasyTracker;
import com.velrovia.standby_vanilla.util.HoursPair;
import com.velrovia.standby_vanilla.util.ListFragmentSwipeRefreshLayout;
import com.velrovia.standby_vanilla.util.Planning;
import com.melnykov.fab.FloatingActionButton;
import com.squareup.otto.Subscribe;
import com.viewpagerindicator.BubbleTabListFragment;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Calendar;
import java.util.Date;

/**
 * Serves as its own cursor-loader callback (loader id 0) and as the swipe listener, so both list
 * reloads and pull-to-refresh are handled inside this class.
 */
public class MyAgendaFragment extends BubbleTabListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
        SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = MyAgendaFragment.class.getCanonicalName();
    /**
     * Lets the anonymous runnables and listeners below reach the fragment, because inside them
     * this refers to the inner object.
     */
    private final MyAgendaFragment self = this;

    /**
     * Host activity, cast in onCreate; hosting this fragment in any activity other than
     * MainActivity fails there with a ClassCastException.
     */
    MainActivity mainActivity;

    /**
     * Created in onCreateView and returned as the root view. The loading thread and
     * onSlotsGetResponse stop its spinner, so those paths expect the view to exist.
     */
    SwipeRefreshLayout swipeLayout;
    /**
     * Set only when MainActivity hands over the service in onStandByServiceReady. Every background
     * task reads its mobile agent, so none of them may start before that.
     */
    private StandByService standByService = null;

    // This is the Adapter being used to display the list's data.
    AgendaListAdapter mAdapter;
    Loader<Cursor> mLoader;
    /**
     * Written on the loading thread from the activity's refresh check. It decides whether the
     * backend refresh step runs before the local fetch.
     */
    private boolean needRefresh = false;
    /**
     * Created in onCreate on the main thread, so delayed runnables posted to it, such as the
     * quick-button re-enable, run on the UI thread.
     */
    Handler mHandler;
    private AppSettings _appSettings;
    /**
     * These settings are read once in onCreate and used later by onCreateView, onActivityCreated
     * and the click handlers, so a changed setting only takes effect in a new fragment instance.
     */
    private Boolean _showQuickAvailButtons;
    /**
     * Slash-separated hour lists for the quick dialog. The extended setting is used first, and the
     * older one only when the extended one is null or shorter than two characters.
     */
    private String _quickAvailHours;
    private String _quickAvailHoursOldStyle;
    private Boolean _showAddTimeslotButton;
    private Boolean _allowEditTimeslot;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setHasOptionsMenu(false);
        mHandler = new Handler();
        // getActivity is non-null here because a fragment is attached before onCreate runs.
        mainActivity = (MainActivity) getActivity();
        _appSettings = getStandByApplication().getAppSettings();
        _showQuickAvailButtons = _appSettings.getBoolSetting("page_agenda_quick_avail");
        _quickAvailHours = _appSettings.getStringSetting("app_agenda_quick_avail_button_extended_custom_hours");
        _quickAvailHoursOldStyle = _appSettings.getStringSetting("app_agenda_quick_avail_button_custom_hours");
        // Must be read before onCreateView, which hides the floating button when this is false.
        _showAddTimeslotButton = _appSettings.getBoolSetting("page_agenda_add_avail");
        _allowEditTimeslot = _appSettings.getBoolSetting("page_agenda_edit_avail");
    }

    @Override
    public int getIconId() {
        return 0;
    }

    @Override
    public int getTitleId() {
        return R.string.tab_agenda;
    }

    @Override
    public void onFragmentSelected() {
        // Sends an analytics screen view named after the canonical class name each time this tab
        // is selected.
        EasyTracker.getTracker(getContext()).sendView(TAG);
        Log.w(TAG, "[Analytics] Send view: " + TAG);
    }

    @Override
    public void onFragmentDeselected() {
    }

    public void refresh(boolean refreshAlways) {
    }

    public void onRefreshDone() {
    }

    // Called on the UI thread once the slots have been loaded
    public void processActivitySpecificData() {
    }

    public void loadData() {
        // Goes through the activity instead of the field, so the service is obtained before any
        // slot call is built; the callback forwards to this fragment's onStandByServiceReady.
        mainActivity.requestService(new onStandByServiceReady() {
            @Override
            public void onStandByServiceReady(StandByService mService) {
                self.onStandByServiceReady(mService);
            }
        });
    }

    protected void onStandByServiceReady(StandByService mService) {
        Log.w(TAG, "[MyAgendaFragment] onStandByServiceReady");
        // Stored before loading starts because the loading thread reads this field.
        self.standByService = mService;
        loadActivitySpecificData();
    }

    public void loadActivitySpecificData() {
        // Start loading data from the backend
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long timeBefore = System.currentTimeMillis();
                    mainActivity.startRefreshing(swipeLayout);
                    // Haal de data uit de backend die eerder is opgehaald
                    needRefresh = getStandByActivity().needRefresh(self);
                    if (needRefresh) {
                        // The refresh time is stamped before the backend call, not after it
                        // succeeds.
                        getStandByActivity().setLatestRefreshNow(self);
                        // Writes through a Storage opened on the database named standby, version
                        // 1.
                        SlotRefreshRunnable mReq = new SlotRefreshRunnable(standByService.getMobileAgent(),
                                new SlotRefreshRunnable.Request(),
                                new SlotRefreshRunnable.Response(),
                                standByService,
                                new Storage(getActivity().getApplicationContext(), "standby", 1));
                        mReq.run();
                    }
                    // Runs on every load, whether or not the refresh step ran.
                    SlotGetRunnable sgr = new SlotGetRunnable(standByService.getMobileAgent(),
                            new SlotGetRunnable.Request(), new SlotGetRunnable.Response(), standByService);
                    sgr.run();
                    long diff = System.currentTimeMillis() - timeBefore;
                    Log.w(TAG, "Loading slots took; " + diff + " ms");

                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            self.processActivitySpecificData();
                        }
                    });
                } catch (final Throwable t) {
                    // Any Throwable ends up here, including one from a null service. The success
                    // path leaves the spinner to onSlotsGetResponse, so it is stopped here
                    // instead.
                    t.printStackTrace();
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeLayout.setRefreshing(false);
                            Crouton.showText(mainActivity, "Could not execute getSlots", Style.ALERT, mainActivity.getContentFrame());
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, "onViewCreated");
        try {
            // setEmptyText can throw when the list uses a custom content view, so a failure is
            // only printed and the view keeps loading.
            this.setEmptyText(getString(R.string.agenda_overview_loading));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.d(TAG, "onActivityCreated");

        ListView mListView = getListView();

        // Inflated without a parent and added before setListAdapter, which older Android releases
        // require. It takes list position 0, which onListItemClick subtracts.
        View headerView = View.inflate(getActivity(), R.layout.fast_availability_header, null);
        mListView.addHeaderView(headerView);

        FloatingActionButton fab = (FloatingActionButton) getView().findViewById(R.id.fab);
        // Links the floating button to the list so that it reacts to list scrolling.
        fab.attachToListView(mListView);

        // Create an empty adapter we will use to display the loaded data.
        mAdapter = new AgendaListAdapter(getActivity());
        // The adapter starts without a cursor; onLoadFinished swaps one in once loader 0 delivers.
        setListAdapter(mAdapter);

        // Prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        getLoaderManager().initLoader(0, null, this);

        // Fast availability button
        final Button fastAvailable = (Button) headerView.findViewById(R.id.fast_availability_to_available_agenda_tab);
        final Button fastUnavailable = (Button) headerView.findViewById(R.id.fast_availability_to_unavailable_agenda_tab);
        // The buttons are only hidden, so the shared listener below is still attached to them.
        if (!_showQuickAvailButtons) {
            fastAvailable.setVisibility(View.GONE);
            fastUnavailable.setVisibility(View.GONE);
        }

        // One listener serves both quick buttons and tells them apart by view id, both for the
        // dialog title and for the slot value.
        View.OnClickListener quickAgendaButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(final View fastAvailButton) {
                // The offline check comes first, so no dialog opens without connectivity.
                if (getStandByActivity().notifyIfOffline(getStandByActivity())) return;

                String title = getResources().getString(R.string.quick_availability_update_title);
                if (fastAvailButton.getId() == R.id.fast_availability_to_available_agenda_tab) {
                    title += " "+getResources().getString(R.string.quick_availability_update_title_available);
                } else if (fastAvailButton.getId() == R.id.fast_availability_to_unavailable_agenda_tab) {
                    title += " "+getResources().getString(R.string.quick_availability_update_title_unavailable);
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(self.mainActivity);
                builder.setTitle(title);

                // Each entry pairs the hour count (first) with its label, so the index chosen in
                // the dialog maps straight back to the hours.
                final ArrayAdapter<HoursPair<Float, String>> arrayAdapter = new ArrayAdapter<HoursPair<Float, String>>(self.mainActivity, android.R.layout.select_dialog_singlechoice);
                float[] actualOptions = Constants.QUICK_AVAIL_HOUR_OPTIONS;
                // A setting of "1/2/4.5" gives options 1, 2 and 4.5, and with neither setting
                // usable the options from Constants are kept. Each part must parse as a float,
                // because Float.parseFloat throws NumberFormatException otherwise.
                if (_quickAvailHours == null || _quickAvailHours.equals("") || _quickAvailHours.length() <= 1) {
                    if (_quickAvailHoursOldStyle != null && !_quickAvailHoursOldStyle.equals("") && _quickAvailHoursOldStyle.length() > 1) {
                        String[] parts = _quickAvailHoursOldStyle.split("/");
                        actualOptions = new float[parts.length];
                        for (int i=0; i<parts.length; i++) {
                            actualOptions[i] = Float.parseFloat(parts[i]);
                        }
                    }
                } else {
                    String[] parts = _quickAvailHours.split("/");
                    actualOptions = new float[parts.length];
                    for (int i=0; i<parts.length; i++) {
                        actualOptions[i] = Float.parseFloat(parts[i]);
                    }
                }
                String hourLabel = getResources().getString(R.string.quick_availability_hour);
                for (float hours : actualOptions) {
                    // Whole numbers drop the decimal part: 2.0 becomes "2" through %.0f, while 1.5
                    // stays "1.5", and the hour word is then appended.
                    String label = hours % 1 != 0 ? String.format("%s", hours) : String.format("%.0f", hours);
                    label += " " + hourLabel;
                    arrayAdapter.add(new HoursPair<>(hours, label));
                }

                // Click 'Cancel'
                builder.setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int choice) {
                        // The chosen index selects the adapter's pair, and its first value is the
                        // number of hours.
                        Float hours = arrayAdapter.getItem(choice).first;
                        // Create and send updated availability status
                        Calendar calStart = Calendar.getInstance();
                        calStart.setTimeInMillis(System.currentTimeMillis());
                        calStart.set(Calendar.MILLISECOND, 0);
                        calStart.set(Calendar.SECOND, 0);
                        long startTime = calStart.getTimeInMillis() / 1000;

                        Calendar calEnd = Calendar.getInstance();
                        // The end is now plus round(hours * 3600) seconds. With 1.5 hours that
                        // adds 5400 s, so 10:17:42 becomes 11:47:42 and is cut to 11:47:00.
                        calEnd.setTimeInMillis(System.currentTimeMillis() + (Math.round(hours * 3600) * 1000L));
                        calEnd.set(Calendar.MILLISECOND, 0);
                        calEnd.set(Calendar.SECOND, 0);
                        long endTime = calEnd.getTimeInMillis() / 1000;

                        Slot_Old s = new Slot_Old();
                        s.setStart(startTime);
                        s.setEnd(endTime);
                        s.setRepeat(0); /* 0 = false, 1 = true */

                        // The available button sends value 0 and the unavailable button value 1.
                        // The pressed button stays disabled for 10000 ms against repeated taps,
                        // unless onSlotSetResponse or cancelledTimeslotUpdate enables it sooner.
                        if (fastAvailButton.getId() == R.id.fast_availability_to_available_agenda_tab) {
                            Log.w(TAG, "Clicked fast availability button -> Go available");
                            s.setValue(0);
                            // Disable the button for a while
                            fastAvailable.setEnabled(false);
                            mHandler.postDelayed(new Runnable() {
                                public void run() {
                                    fastAvailable.setEnabled(true);
                                }
                            }, 10000);
                            // The event value records the direction: 1L for going available, 0L
                            // for going unavailable.
                            EasyTracker.getTracker(getContext()).sendEvent("AgendaEdit", "QuickButton", "Agenda", 1L);
                        } else if (fastAvailButton.getId() == R.id.fast_availability_to_unavailable_agenda_tab) {
                            Log.w(TAG, "Clicked fast availability button -> Go Unavailable");
                            s.setValue(1);
                            // Disable the button for a while
                            fastUnavailable.setEnabled(false);
                            mHandler.postDelayed(new Runnable() {
                                public void run() {
                                    fastUnavailable.setEnabled(true);
                                }
                            }, 10000);
                            EasyTracker.getTracker(getContext()).sendEvent("AgendaEdit", "QuickButton", "Agenda", 0L);
                        }

                        // Dismissed before the slot is sent, so the loading screen is not covered
                        // by the dialog.
                        dialog.dismiss();

                        // When the precheck runs, the slot is stored only later, from
                        // onShortagePrecheckRunnable, and not here.
                        if (Planning.shouldRunShortagePrecheck(s)) {
                            Log.w(TAG, "Run shortage precheck");
                            EasyTracker.getTracker(getContext()).sendEvent("AgendaEdit", "ShortageCheck", "Running", null);
                            runShortagePrecheck(s);
                        } else {
                            Log.w(TAG, "Don't shortage precheck, directly update user planning");
                            insertUserTimeSlot(s);
                        }
                    }
                });

                builder.show();
            }
        };
        fastAvailable.setOnClickListener(quickAgendaButtonListener);
        fastUnavailable.setOnClickListener(quickAgendaButtonListener);
    }

    /**
     * Shows the precheck loading screen, then sends the slot on a background thread, using the
     * agent's username as uuid. The response is tagged with this fragment's class so that the
     * subscriber can skip prechecks started by other pages. This method only hides the loading
     * screen; the decision to store the slot is made in onShortagePrecheckRunnable.
     */
    private void runShortagePrecheck(final Slot_Old checkSlot) {
        mainActivity.startLoadingScreen(BaseActivity.LOADING_TYPE_SHORTAGE_PRECHECK);

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    long timeBefore = System.currentTimeMillis();
                    ShortagePrecheckRunnable spr = new ShortagePrecheckRunnable(standByService.getMobileAgent(),
                            new ShortagePrecheckRunnable.Request().setUuid(standByService.getMobileAgent().getUsername())
                                    .setSlot(checkSlot),
                            new ShortagePrecheckRunnable.Response().setPageToCheck(MyAgendaFragment.class),
                            standByService);
                    spr.run();
                    long diff = System.currentTimeMillis() - timeBefore;
                    Log.w(TAG, "Precheck shortage took; " + diff + " ms");

                    mainActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mainActivity.hideLoadingScreen();
                        }
                    });
                } catch (final Throwable t) {
                    t.printStackTrace();
                    mainActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Crouton.showText(mainActivity, "Could not execute: precheck slot", Style.ALERT, ((MainActivity) getActivity()).getContentFrame());
                            mainActivity.hideLoadingScreen();
                        }
                    });
                }
            }

        }).start();
    }

    @Subscribe
    public void onShortagePrecheckRunnable(final ShortagePrecheckRunnable.Response data) {
        // Precheck responses requested by other pages share this event type, so only those tagged
        // with this class are handled.
        if (!data.getPageToCheck().equals(MyAgendaFragment.class)) {
            return;
        }
        System.out.println("[Shortage precheck] Data from shortage precheck:");
        System.out.println(data.getData());
        // A positive count asks for confirmation and puts the count into the alert text. A count
        // of zero stores the slot immediately.
        if (data.getShortageCount() > 0) {
            System.out.println("[Shortage precheck] This change will cause a shortage in "
                    + data.getShortageCount() + " of your groups");

            AlertDialog.Builder builder = new AlertDialog.Builder(self.mainActivity);
            builder.setTitle(R.string.state_group_shortage);
            builder.setMessage(getResources().getString(R.string.alert_causing_shortage, data.getShortageCount()));

            builder.setPositiveButton(getResources().getString(R.string.yes_continue), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // [Analytics] Click 'Continue' for shortage confirmation dialog
                    EasyTracker.getTracker(getContext()).sendEvent("AgendaEdit", "ShortageCheck", "IgnoreWarning", null);
                    dialog.dismiss();
                    // Stores the slot carried back on the response.
                    insertUserTimeSlot(data.getSlot());
                }
            });

            builder.setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // [Analytics] Click 'No' for shortage confirmation dialog
                    EasyTracker.getTracker(getContext()).sendEvent("AgendaEdit", "ShortageCheck", "AcceptWarning", null);
                    dialog.dismiss();
                    // When the timeslot update is cancelled, unlock the buttons for resubmitting (agenda tab)
                    cancelledTimeslotUpdate();
                }
            });

            builder.show();
        } else {
            System.out.println("[Shortage precheck] This change will not cause any shortage in any of your groups");
            insertUserTimeSlot(data.getSlot());
        }
    }

    /**
     * When the timeslot update is cancelled, unlock the buttons for resubmitting (agenda tab)
     */
    private void cancelledTimeslotUpdate() {
        // Looks the buttons up from the current view instead of using captured references. If the
        // view is gone, getView returns null and the resulting exception is only printed.
        try {
            final Button fastAvailable = (Button) getView().findViewById(R.id.fast_availability_to_available_agenda_tab);
            final Button fastUnavailable = (Button) getView().findViewById(R.id.fast_availability_to_unavailable_agenda_tab);
            fastAvailable.setEnabled(true);
            fastUnavailable.setEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the quick-update loading screen and sends the slot on a background thread. Slot times
     * are in seconds and the request takes milliseconds, so 1,700,000,000 s is sent as
     * 1,700,000,000,000 ms. On success, the refresh times of this fragment and RolesAgendaFragment
     * are reset by canonical name before reloading.
     */
    private void insertUserTimeSlot(final Slot_Old slot) {
        mainActivity.startLoadingScreen(BaseActivity.LOADING_TYPE_UPDATE_AGENDA_QUICK);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long timeBefore = System.currentTimeMillis();
                    MobileAgent mobileAgent = standByService.getMobileAgent();
                    long slotStart = slot.getStart() * 1000;
                    long slotEnd = slot.getEnd() * 1000;
                    SlotSetRunnable.Request request = new SlotSetRunnable.Request(slot, slotStart, slotEnd, true);
                    SlotSetRunnable.Response response = new SlotSetRunnable.Response();
                    SlotSetRunnable slotSetRunnable = new SlotSetRunnable(mobileAgent, request, response, standByService);
                    slotSetRunnable.run();
                    long diff = System.currentTimeMillis() - timeBefore;
                    Log.w(TAG, "Updating status took; " + diff + " ms");

                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mainActivity.hideLoadingScreen();
                            // Refresh all Activities where the Timeslot may have updated
                            self.getStandByActivity().resetLastRefreshTime(MyAgendaFragment.class.getCanonicalName());
                            self.getStandByActivity().resetLastRefreshTime(RolesAgendaFragment.class.getCanonicalName());
                            // onRefresh resets this fragment's refresh time and calls loadData, so
                            // the new slot is fetched and listed.
                            self.onRefresh();
                        }
                    });
                } catch (final Throwable t) {
                    t.printStackTrace();
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Crouton.showText(mainActivity, "Could not execute: set slot", Style.ALERT, ((MainActivity) getActivity()).getContentFrame());
                            mainActivity.hideLoadingScreen();
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        onFragmentDeselected();
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "onDestroyView");
        super.onDestroyView();
        // Runs after the view is torn down so that the list no longer holds the adapter;
        // onActivityCreated creates a new one when the view is rebuilt.
        setListAdapter(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While offline the item is consumed by returning true, so no action runs.
        if (getStandByActivity().notifyIfOffline()) return true;
        switch (item.getItemId()) {
            case R.id.action_agenda_new:
                actionStartNewTimeslot();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Prefills a one-hour, non-repeating, available slot for the editor. The start is the exact
     * current second, while the end is the start of the current hour plus one hour. At 14:25:30
     * the start is 14:25:30 and the end is 15:00:00. Request code 1 is the one onActivityResult
     * checks.
     */
    private void actionStartNewTimeslot() {
        Slot_Old s = new Slot_Old();
        Calendar cal = Calendar.getInstance();

        long now = (cal.getTimeInMillis()) / 1000;
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        s.setStart(now);
        long end = cal.getTimeInMillis() + 60 * 60 * 1000;
        s.setEnd(end / 1000);
        s.setValue(0);
        s.setRepeat(0);
        Bundle b = new Bundle();

        s.putInExtras(b);
        b.putBoolean("isnew", true);
        b.putLong("now", now);
        Log.d(TAG, "going to edit activity, return id = " + getId());
        Intent i = new Intent(getActivity(), AgendaEditActivity.class);
        i.putExtras(b);
        startActivityForResult(i, 1);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // Inflate the layout which contains both the list and the empty view
        View v = inflater.inflate(R.layout.agenda_fragment, null);

        ImageButton fab = (FloatingActionButton) v.findViewById(R.id.fab);
        // The floating button gets a listener only when adding slots is allowed, and is hidden
        // otherwise.
        if (_showAddTimeslotButton) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionStartNewTimeslot();
                }
            });
        } else {
            fab.setVisibility(View.GONE);
        }

        // The swipe refresh layout
        swipeLayout = new ListFragmentSwipeRefreshLayout(container.getContext(), this);
        // Add the inflated layout to swipe layout
        swipeLayout.addView(v, -1, -1);
        swipeLayout.setLayoutParams(new ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT));

        // Set refresh listener
        swipeLayout.setOnRefreshListener(this);
        // Set the color scheme
        swipeLayout.setColorScheme(R.color.group_state_shortage,
                R.color.group_state_exact,
                R.color.group_state_surplus,
                R.color.group_state_no_wish);
        return swipeLayout;
    }

    @Override
    public void onRefresh() {
        // Analytics: track refresh
        EasyTracker.getTracker(getContext()).sendEvent("App", "Refresh", "Agenda", null);

        // Reset the latest refresh time
        getStandByActivity().resetLastRefreshTime(this);

        // Start a refresh
        self.loadData();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        mainActivity.setTitleByClass(this);
        // Loads on every resume; the backend refresh only runs when the activity reports it is
        // due.
        loadData();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // When editing is disabled, taps are ignored entirely, including taps on the header.
        if (!_allowEditTimeslot) return;

        // Adjust position, as there is a header at the top
        int adjPosition = position - l.getHeaderViewsCount();
        if (adjPosition < 0) return;

        super.onListItemClick(l, v, adjPosition, id);

        Cursor c = (Cursor) mAdapter.getItem(adjPosition);

        // Check timeslot is in the future or editable/not chronical

        if (new Date(c.getLong(c.getColumnIndex(Slot_Old.KEY_END)) * 1000).before(new Date()) &&
                c.getInt(c.getColumnIndex(Slot_Old.KEY_REPEAT)) == 0) {
            Crouton.showText(getActivity(), R.string.timeslot_past_cannot_be_edited,
                    Style.ALERT,
                    ((MainActivity) getActivity()).getContentFrame());
        } else {
            Slot_Old s = new Slot_Old();
            Bundle b = new Bundle();
            // Copies the cursor row into a slot and then into the extras, marked as an existing
            // slot with isnew false.
            s.getFromCursor(c);
            s.putInExtras(b);
            Log.d(TAG, "going to edit activity, return id = " + getId());
            b.putBoolean("isnew", false);
            long now = System.currentTimeMillis() / 1000;
            b.putLong("now", now);
            Intent i = new Intent(getActivity(), AgendaEditActivity.class);
            i.putExtras(b);
            startActivityForResult(i, 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both editor launches use code 1. Only RESULT_OK triggers a reload, so a cancelled edit
        // leaves the list as it is.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // Force refresh AgendaFragment & RolesAgendaFragment on changed slots
            getStandByActivity().resetLastRefreshTime(MyAgendaFragment.class.getCanonicalName());
            getStandByActivity().resetLastRefreshTime(RolesAgendaFragment.class.getCanonicalName());
            loadData();
        }
    }

    @Subscribe
    public void onSlotSetResponse(SlotSetRunnable.Response data) {
        // Hide progress bar
        doneRefresh(data);
        Log.w(TAG, "Confirmed: Availability is updated [MyAgendaFragment]");
        // The view may already be gone when the event arrives, hence the null checks. Both buttons
        // are enabled here, ahead of their 10-second timers.
        if (getView() != null && getView().findViewById(R.id.fast_availability_to_available_agenda_tab) != null) {
            getView().findViewById(R.id.fast_availability_to_available_agenda_tab).setEnabled(true);
            getView().findViewById(R.id.fast_availability_to_unavailable_agenda_tab).setEnabled(true);
        }
    }

    @Subscribe
    public void onSlotsRefreshResponse(SlotRefreshRunnable.Response data) {
        Log.d(TAG, "onSlotsRefreshResponse");
        try {
            doneRefresh(data);
            // A throwable carried on the response is shown as an alert after clearing any queued
            // croutons, so it appears at once.
            Throwable t = data.getThrowable();
            if (t != null) {
                Crouton.cancelAllCroutons();
                Crouton.showText(getActivity(), t.getMessage(), Style.ALERT, ((MainActivity) getActivity()).getContentFrame());
                return;
            }
        } catch (Exception e) {
            // Failures while handling the response are only reported as an analytics event with
            // the response's string form.
            EasyTracker.getTracker(getContext()).sendEvent("Error", "OnSlotsRefreshResponse", data.toString(), null);
            e.printStackTrace();
        }
    }

    @Subscribe
    public void onSlotsGetResponse(SlotGetRunnable.Response data) {
        // Restarting loader 0 runs a new query on slots_old, and onLoadFinished then swaps the new
        // cursor into the adapter.
        getLoaderManager().restartLoader(0, null, this);
        mAdapter.notifyDataSetChanged();

        // Refreshing complete
        Log.i(TAG, "Stop swipelayout refreshing for " + this.getClass().getCanonicalName().toString());
        // Ends the spinner started by loadActivitySpecificData on the success path.
        swipeLayout.setRefreshing(false);
    }

    // Create the desired Loader
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Log.d(TAG, "onCreateLoader");
        // This is called when a new Loader needs to be created.

        System.currentTimeMillis();
        // Selects every row, with the earliest start first, so past slots are listed too.
        String sql = "SELECT * FROM slots_old ORDER BY start ASC";
        SqliteCursorLoader loader = new SqliteCursorLoader(getStandByActivity(), getStandByApplication()
                .getStorage(),
                sql);
        // Keeps the most recent loader built for id 0.
        mLoader = loader;
        return loader;
    }

    // Swap in the desired Cursor
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Log.d(TAG, "onLoadFinished");
        // Swap the new cursor in.  (The framework will take care of closing the
        // old cursor once we return.)
        mAdapter.swapCursor(data);
    }

    // Clear the old Cursor
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        Log.i(TAG, "onLoaderReset");
        mAdapter.swapCursor(null);
    }
}
