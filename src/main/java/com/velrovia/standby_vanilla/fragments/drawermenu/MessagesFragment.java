/*
 * Hosts the messages screen: a pager of up to three sub-tabs (alerts, inbox, outbox), chosen from
 * app settings, plus the background loading that feeds them. Loading starts in loadData, which
 * waits for the StandByService through MainActivity and stores it. It then starts two worker
 * threads, one for alerts and one for inbox and outbox. Each thread runs a refresh only when the
 * activity's needRefresh check returns true, and then fetches. Workers report back by posting to
 * the UI thread, where child list fragments leave their loading state. The selected sub-tab
 * position is saved under "selectedmsgtab" and restored on the attach that follows a selection.
 */
package com.velrovia.standby_vanilla.fragments.drawermenu;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.app.BaseActivity;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.app.MessageComposeActivity;
import com.velrovia.standby_vanilla.callbacks.onStandByServiceReady;
import com.velrovia.standby_vanilla.common.StandByListTabFragment;
import com.velrovia.standby_vanilla.fragments.messages.AlertsSubFragment;
import com.velrovia.standby_vanilla.fragments.messages.InboxSubFragment;
import com.velrovia.standby_vanilla.fragments.messages.OutboxSubFragment;
import com.velrovia.standby_vanilla.runnables.AlertGetRunnable;
import com.velrovia.standby_vanilla.runnables.AlertRefreshRunnable;
import com.velrovia.standby_vanilla.runnables.IncidentResponseSetRunnable;
import com.velrovia.standby_vanilla.runnables.MessageRefreshRunnable;
import com.velrovia.standby_vanilla.runnables.MessagesGetRunnable;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.EasyTracker;
import com.velrovia.standby_vanilla.util.L;
import com.squareup.otto.Subscribe;
import com.viewpagerindicator.BubbleFragment;
import com.viewpagerindicator.BubbleTabFragment;
import com.viewpagerindicator.BubbleTabPageIndicator;
import com.viewpagerindicator.BubbleTabPagerAdapter;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.List;

public class MessagesFragment extends BubbleTabFragment {

    /**
     * Modes for triggerRefresh, compared with == and not as bit flags. BOX_ALL resets both refresh
     * timestamps and starts loading in every child. BOX_MESSAGES resets only the messages
     * timestamp, and BOX_ALERTS only the alerts one.
     */
    public static final int BOX_ALL = 0b01;
    public static final int BOX_MESSAGES = 0b10;
    public static final int BOX_ALERTS = 0b11;

    private static final String TAG = MessagesFragment.class.getCanonicalName();

    MainActivity mainActivity;
    private ViewPager mViewPager;
    private BubbleTabPageIndicator mTabIndicator;
    private FragmentPagerAdapter mAdapter;

    private boolean mNeedToSetIndex = false;
    private boolean mNeedToSetSubIndex = false;
    /**
     * Lets the anonymous callbacks and Runnables below reach this fragment, where a bare this
     * would mean the inner object.
     */
    private final MessagesFragment self = this;

    /**
     * Null until the first onStandByServiceReady; the worker threads and sendIncidentResponse read
     * it without a check.
     */
    private StandByService standByService = null;

    private ViewPager.OnPageChangeListener mPageChangeListener;
    /**
     * -1 means no sub-tab has been requested. It is set by forceGoToTabIndex and applied by
     * checkIfNavigateToSubtab once the pager exists.
     */
    private int navigateToRequestedSubTabIndex = -1;

    @Override
    public int getTitleId() {
        return R.string.tab_messages;
    }

    @Override
    public int getIconId() {
        return 0;
    }

    @Override
    public void onFragmentSelected() {
        // Reports a screen view under TAG each time this tab is selected.
        EasyTracker easyTracker = EasyTracker.getTracker(getContext());
        easyTracker.sendView(TAG);
        Log.w(TAG, "[Analytics] Send view: " + TAG);

        // Makes the next onAttach restore the sub-tab position saved in preferences.
        mNeedToSetIndex = true;
        loadData();
    }

    @Override
    public void onFragmentDeselected() {

    }

    public void loadData() {
        // The service arrives through the callback, so nothing below runs until MainActivity
        // supplies it.
        mainActivity.requestService(new onStandByServiceReady() {
            @Override
            public void onStandByServiceReady(StandByService service) {
                self.onStandByServiceReady(service);
            }
        });
    }

    /**
     * This method is called when the StandByService is ready
     *
     * @param service shortcut to the StandByService
     */
    protected void onStandByServiceReady(final StandByService service) {
        Log.w(TAG, "[MessageFragment] onStandByServiceReady");
        self.standByService = service;
        loadActivitySpecificData();
    }

    public void loadActivitySpecificData() {
        // Alerts and messages load on separate threads, so either may finish first, and each posts
        // its own completion to the UI thread.
        Thread loadDataTaskAlerts = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long startTime = System.currentTimeMillis();
                    // Alert refresh timing is keyed by the AlertsSubFragment class name, while the
                    // messages thread keys it by this fragment. The two therefore refresh
                    // independently, and triggerRefresh can reset either one.
                    boolean needRefresh = getStandByActivity().needRefresh(AlertsSubFragment.class.getCanonicalName());
                    if (needRefresh) {
                        // The refresh time is recorded before the refresh runs, and it stays
                        // recorded if the refresh throws.
                        getStandByActivity().setLatestRefreshNow(AlertsSubFragment.class.getCanonicalName());
                        // These runnables run synchronously on this worker thread, so the fetch
                        // below starts only after the refresh returns.
                        new AlertRefreshRunnable(standByService.getMobileAgent(),
                                new AlertRefreshRunnable.Request(),
                                new AlertRefreshRunnable.Response(),
                                standByService).run();
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                childsStopLoading();
                            }
                        });
                    }
                    new AlertGetRunnable(standByService.getMobileAgent(),
                            new AlertGetRunnable.Request(),
                            new AlertGetRunnable.Response(),
                            standByService).run();
                    long diff = System.currentTimeMillis() - startTime;
                    Log.w(TAG, "Loading alerts took; " + diff + " ms");
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            self.processActivitySpecificData();
                        }
                    });
                } catch (Throwable t) {
                    // Any failure in this thread ends here, including a null standByService. A
                    // Crouton reports it and the children leave their loading state.
                    t.printStackTrace();
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Crouton.showText(mainActivity, "Could not execute: alerts runnable", Style.ALERT);
                            childsStopLoading();
                        }
                    });
                }
            }
        });
        loadDataTaskAlerts.start();
        // Same sequence as the alerts thread, but it fetches two boxes, inbox then outbox, one
        // after the other.
        Thread loadDataTaskMessages = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long startTime = System.currentTimeMillis();
                    boolean needRefresh = getStandByActivity().needRefresh(self);
                    if (needRefresh) {
                        getStandByActivity().setLatestRefreshNow(self);
                        new MessageRefreshRunnable(standByService.getMobileAgent(),
                                new MessageRefreshRunnable.Request(),
                                new MessageRefreshRunnable.Response(),
                                standByService).run();
                        // Children leave their loading state as soon as the refresh returns,
                        // before the inbox and outbox fetches finish.
                        mainActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                childsStopLoading();
                            }
                        });
                    }
                    new MessagesGetRunnable(standByService.getMobileAgent(),
                            new MessagesGetRunnable.Request("inbox"),
                            new MessagesGetRunnable.Response(),
                            standByService).run();
                    new MessagesGetRunnable(standByService.getMobileAgent(),
                            new MessagesGetRunnable.Request("outbox"),
                            new MessagesGetRunnable.Response(),
                            standByService).run();
                    long diff = System.currentTimeMillis() - startTime;
                    Log.w(TAG, "Loading messages (inbox/outbox) took; " + diff + " ms");
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            self.processActivitySpecificData();
                        }
                    });
                } catch (Throwable t) {
                    t.printStackTrace();
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Crouton.showText(mainActivity, "Could not execute: messages (inbox/outbox) runnable", Style.ALERT);
                            childsStopLoading();
                        }
                    });
                }
            }
        });
        loadDataTaskMessages.start();
    }

    public void processActivitySpecificData() {

    }
    public void onRefreshDone() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        L.e("onAttach tab");
        // True only after onFragmentSelected. The saved position defaults to 0, the first enabled
        // tab, and the flag is cleared so a later attach without a new selection leaves the
        // sub-tab alone.
        if (mNeedToSetIndex) {
            L.e("onAttach if tab 1");
            forceGoToTabIndex(PreferenceManager.getDefaultSharedPreferences(activity).getInt("selectedmsgtab", 0));
            mNeedToSetIndex = false;
            L.e("onAttach if tab 2");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setHasOptionsMenu(true);
        // Cached for use from worker threads and callbacks; the cast assumes the host is a
        // MainActivity.
        mainActivity = (MainActivity) getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        ((BaseActivity) getActivity()).setTitleByClass(this);
        // Every resume reloads, so returning to the screen runs a refresh whenever the activity's
        // needRefresh allows it.
        loadData();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        onFragmentDeselected();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuInflater inflater = getActivity().getMenuInflater();
        // The menu is rebuilt from R.menu.main on each prepare. The compose item is only ever made
        // visible here, so its default visibility comes from the menu resource.
        menu.clear();
        inflater.inflate(R.menu.main, menu);
        // Show compose only when enabled and hide the items that don't apply to this page
        AppSettings appSettings = getStandByApplication().getAppSettings();
        if (appSettings.getBoolSetting("page_messages_compose")) {
            menu.findItem(R.id.action_message_new).setVisible(true);
        }

        if (!appSettings.getBoolSetting("feature_geofence")) {
            menu.findItem(R.id.action_settings_geofence).setVisible(false);
        }
        menu.findItem(R.id.action_settings_two_level_login).setVisible(false);
        menu.findItem(R.id.action_settings_profile).setVisible(false);
        menu.findItem(R.id.action_logout).setVisible(false);
        menu.findItem(R.id.action_about).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While offline, every item, refresh and compose alike, is consumed after the activity's
        // notice, so no action runs.
        if (getStandByActivity().notifyIfOffline()) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.action_refresh:
                triggerRefresh(BOX_ALL);
                return true;
            case R.id.action_message_new:
                Intent intent = new Intent(getStandByActivity(), MessageComposeActivity.class);
                L.d("intent: {0}", intent.toUri(0));
                // Request code 2 ties this launch to the matching branch in onActivityResult.
                startActivityForResult(intent, 2);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 2:
                if (resultCode == Activity.RESULT_OK) {
                    // Clearing the messages timestamp after a successful compose lets the reload's
                    // needRefresh check pass for messages, so the outbox can include the new
                    // message.
                    getStandByActivity().resetLastRefreshTime(this);
                    loadData();
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        super.onCreateView(inflater, container, savedInstanceState);
        // Inflated without a parent, so the container does not apply the layout params declared on
        // the root element.
        return inflater.inflate(R.layout.messages_fragment, null);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        Log.d(TAG, "onViewCreated");

        AppSettings appSettings = getStandByApplication().getAppSettings();
        Boolean showAlerts = appSettings.getBoolSetting("page_messages_alerts");
        Boolean showInbox = appSettings.getBoolSetting("page_messages_inbox");
        Boolean showOutbox = appSettings.getBoolSetting("page_messages_outbox");

        // Fill the adapter with the correct tabs
        if (mAdapter == null) {
            ArrayList<BubbleFragment> fragments = new ArrayList<>();
            if (showAlerts) {
                // Show the alerts tab
                AlertsSubFragment alerts = (AlertsSubFragment) BubbleTabFragment.getInstance(getActivity(), AlertsSubFragment.class);
                fragments.add(alerts);
            }
            if (showInbox) {
                // Show the inbox tab
                InboxSubFragment inbox = (InboxSubFragment) BubbleTabFragment.getInstance(getActivity(), InboxSubFragment.class);
                fragments.add(inbox);
            }
            if (showOutbox) {
                // Show the outbox tab
                OutboxSubFragment outbox = (OutboxSubFragment) BubbleTabFragment.getInstance(getActivity(), OutboxSubFragment.class);
                fragments.add(outbox);
            }

            mAdapter = new BubbleTabPagerAdapter(getChildFragmentManager(), fragments);
        }

        mViewPager = (ViewPager) v.findViewById(R.id.sub_view_pager);
        mViewPager.setAdapter(mAdapter);

        mTabIndicator = (BubbleTabPageIndicator) v.findViewById(R.id.sub_page_indicator);
        mTabIndicator.setViewPager(mViewPager);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                getActivity());
        mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            // Starts as the pager's current item at the moment the listener is built, just after
            // the adapter is set.
            private int mPreviousPosition = mViewPager.getCurrentItem();

            @Override
            public void onPageSelected(int position) {

                // The previous tab is notified first and then the new one, so a sub-fragment is
                // deselected before its neighbour is selected.
                try {
                    ((BubbleFragment) mAdapter.getItem(mPreviousPosition))
                            .onFragmentDeselected();
                } catch (Exception e) {
                    L.e("Could not set the new fragment to deselected!");
                    e.printStackTrace();
                }
                // Set the correct tab from the indicator
                mPreviousPosition = position;
                mTabIndicator.setCurrentItem(position);
                try {
                    BubbleFragment frag = (BubbleFragment) mAdapter.getItem(position);
                    // commit() writes synchronously. This saved position is what onAttach restores
                    // after the next onFragmentSelected.
                    prefs.edit().putInt("selectedmsgtab", position).commit();
                    // Start the onFragmentSelected event
                    frag.onFragmentSelected();
                } catch (Exception e) {
                    L.e("Could not set the new fragment to selected!");
                    e.printStackTrace();
                }
            }
        };

        mViewPager.setOnPageChangeListener(mPageChangeListener);

        // Applies a sub-tab request that forceGoToTabIndex made before the view existed.
        checkIfNavigateToSubtab();
    }

    public void checkIfNavigateToSubtab() {
        // mNeedToSetSubIndex is never cleared. Once a tab has been forced, each later
        // onViewCreated moves the pager back to that index.
        if (mNeedToSetSubIndex && navigateToRequestedSubTabIndex != -1) {
            if (mViewPager != null) {
                L.e("Force to subtab [mViewPager]");
                mViewPager.setCurrentItem(navigateToRequestedSubTabIndex);

                ((BubbleFragment) mAdapter.getItem(navigateToRequestedSubTabIndex))
                        .onFragmentSelected();
            }
        }
    }

    public void forceGoToTabIndex(int tabIndex) {
        L.e("Force to subtab: " + tabIndex);
        navigateToRequestedSubTabIndex = tabIndex;
        mNeedToSetSubIndex = true;
        // Takes effect at once if the pager exists, otherwise when onViewCreated calls
        // checkIfNavigateToSubtab.
        checkIfNavigateToSubtab();
    }

    //
    // EVENTS
    //

    @Subscribe
    public void onAlertRefreshResponse(AlertRefreshRunnable.Response response) {
        // Otto delivers refresh results here, and doneRefresh comes from the superclass. On an
        // error, every showing Crouton is cancelled and the error message appears in
        // MainActivity's content frame.
        doneRefresh(response);
        Throwable throwable = response.getThrowable();
        if (throwable != null) {
            Crouton.cancelAllCroutons();
            Crouton.showText(getActivity(), throwable.getMessage(), Style.ALERT, ((MainActivity) getActivity()).getContentFrame());
        }
    }

    @Subscribe
    public void onMessageRefreshResponse(MessageRefreshRunnable.Response response) {
        doneRefresh(response);
        Throwable throwable = response.getThrowable();
        if (throwable != null) {
            Crouton.cancelAllCroutons();
            Crouton.showText(getActivity(), throwable.getMessage(), Style.ALERT, ((MainActivity) getActivity()).getContentFrame());
        }
    }

    public void triggerRefresh(int mode) {
        EasyTracker tracker = EasyTracker.getTracker(getContext());
        tracker.sendEvent(
                "App", "Refresh", "Messages", null);
        // For example, BOX_ALERTS (3) resets only the alerts timestamp and skips the child loading
        // state. loadData still starts both threads, and the messages refresh runs only if its own
        // needRefresh returns true.
        if (mode == BOX_ALERTS || mode == BOX_ALL) {
            getStandByActivity().resetLastRefreshTime(AlertsSubFragment.class.getCanonicalName());
        }
        if (mode == BOX_MESSAGES || mode == BOX_ALL) {
            getStandByActivity().resetLastRefreshTime(this);
        }
        if (mode == BOX_ALL) {
            this.childsStartLoading();
        }
        loadData();
    }

    public void refresh(boolean showLoading) {

    }

    private void childsStartLoading() {
        // Each child is cast to StandByListTabFragment. A child of another type throws, the
        // exception is caught, and the loop continues.
        List<Fragment> childFragments = getChildFragmentManager().getFragments();
        for (Fragment fragment : childFragments) {
            try {
                ((StandByListTabFragment) fragment).refresh(false);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }
    private void childsStopLoading() {
        try {
            // This runs from posts made by worker threads, possibly after the fragment is
            // detached. getChildFragmentManager throws when the fragment is not attached, so the
            // method returns early.
            if (!this.isAdded()) {
                return;
            }
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    try {
                        ((StandByListTabFragment) fragment).onRefreshDone();
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
            }
        }
        catch (Exception ex) {
            Log.e(TAG, "childsStopLoading: ", ex);
        }
    }

    public void sendIncidentResponse(final String incidentId, final boolean response) {
        // The loading screen is hidden on both the success and the failure path, each on the UI
        // thread.
        mainActivity.startLoadingScreen(BaseActivity.LOADING_TYPE_SET_INCIDENT_RESPONSE);
        Thread sendIncidentResponseTask = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long startTime = System.currentTimeMillis();
                    // Needs standByService from an earlier loadData. If it is still null, the
                    // NullPointerException is caught below and reported as a failure.
                    new IncidentResponseSetRunnable(standByService.getMobileAgent(),
                            new IncidentResponseSetRunnable.Request().setIncidentId(incidentId).setResponse(response),
                            new IncidentResponseSetRunnable.Response(),
                            standByService).run();

                    long diff = System.currentTimeMillis() - startTime;
                    Log.w(TAG, "Full loading took; " + diff + " ms");
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mainActivity.hideLoadingScreen();
                            // Hiding the loading screen only needs mainActivity, but reading the
                            // message needs getResources, which requires the fragment to be
                            // attached.
                            if (!isAdded()) {
                                return;
                            }
                            String msg = getResources().getString(R.string.alarm_response_send);
                            Crouton.showText(mainActivity, msg, Style.INFO, ((MainActivity) getActivity()).getContentFrame());
                        }
                    });
                } catch (Throwable t) {
                    t.printStackTrace();
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mainActivity.hideLoadingScreen();
                            String msg = "Could not execute: setIncidentResponse";
                            Crouton.showText(mainActivity, msg, Style.ALERT, mainActivity.getContentFrame());
                        }
                    });
                }
            }
        });
        sendIncidentResponseTask.start();
    }

}
