/*
 * A dashboard tab that shows the user's current standby situation: a timeline with a moving "now"
 * marker, the user's role in the current assembly, staffing balance rows per monitored group,
 * presence state, an alarm button and quick availability buttons. loadData asks MainActivity for
 * the StandByService, and once it is ready loadActivitySpecificData starts background threads that
 * run refresh and get runnables; their Response objects reach the @Subscribe handlers below, which
 * fill the views. A quick availability click builds a Slot_Old from a chosen number of hours and
 * either sends it through a shortage precheck, with a confirmation dialog, or stores it directly
 * with SlotSetRunnable. Feature flags read once in onCreate decide which sections are visible and
 * which threads run. The "current_active" shared preference records whether the once-a-minute
 * timeline updater loop has been started.
 */
package com.velrovia.standby_vanilla.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.app.AssemblyActivity;
import com.velrovia.standby_vanilla.app.BaseActivity;
import com.velrovia.standby_vanilla.app.GroupsDetailsActivity;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.app.PresenceLocationActivity;
import com.velrovia.standby_vanilla.appwidget.TimeLineBackground;
import com.velrovia.standby_vanilla.appwidget.TimeLineBar;
import com.velrovia.standby_vanilla.appwidget.TimeLineLegend;
import com.velrovia.standby_vanilla.appwidget.VerticalTextView;
import com.velrovia.standby_vanilla.callbacks.onStandByServiceReady;
import com.velrovia.standby_vanilla.events.TriggerSilentAlarmEvent;
import com.velrovia.standby_vanilla.jackson.JOM;
import com.velrovia.standby_vanilla.model.AssemblyEntry;
import com.velrovia.standby_vanilla.model.GroupSlot;
import com.velrovia.standby_vanilla.model.Slot_Old;
import com.velrovia.standby_vanilla.runnables.AssemblyRefreshRunnable;
import com.velrovia.standby_vanilla.runnables.CurrentGetRunnable;
import com.velrovia.standby_vanilla.runnables.CurrentRefreshRunnable;
import com.velrovia.standby_vanilla.runnables.GroupsOverviewGetRunnable;
import com.velrovia.standby_vanilla.runnables.PresenceRefreshRunnable;
import com.velrovia.standby_vanilla.runnables.ShortagePrecheckRunnable;
import com.velrovia.standby_vanilla.runnables.SlotSetRunnable;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.Constants;
import com.velrovia.standby_vanilla.util.DateFormatter;
import com.velrovia.standby_vanilla.util.EasyTracker;
import com.velrovia.standby_vanilla.util.HoursPair;
import com.velrovia.standby_vanilla.util.Planning;
import com.squareup.otto.Subscribe;
import com.viewpagerindicator.BubbleTabFragment;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@Deprecated
public class CurrentFragment extends BubbleTabFragment implements SwipeRefreshLayout.OnRefreshListener {

      /**
       * View references are looked up in onCreateView and onViewCreated, so they are null until
       * the view hierarchy exists.
       */
      Button mCurrentRoleButton;
      LinearLayout mGroupStati;
      FrameLayout mAvailHeadingContainer;
      FrameLayout mGroupHeadingContainer;
      FrameLayout mTimelineContainer;
      TimeLineLegend mTimeLineLegend;
      TimeLineBar mTimeLineBar;
      TimeLineBackground mTimeLineBackground;
      View mTimeLineIndicator;
      Button presenceBtn;
      LinearLayout presenceContainer;
      FrameLayout presenceHeadingContainer;
      Button alarmButton;
      RelativeLayout alarmContainer;
      SwipeRefreshLayout swipeLayout;

      View mCurrentContent;
      View mCurrentProgress;
      View mSemiTransparent;

      private static final String TAG = CurrentFragment.class.getCanonicalName();
      /**
       * Lets anonymous inner classes reach this fragment, where a bare this would mean the inner
       * object.
       */
      private final CurrentFragment self = this;
      /**
       * Set when a role arrives while the fragment is not visible; onResume then clears it and
       * applies mRole and mRoleColor to the role button.
       */
      boolean mShowRole = false;
      /**
       * Role text and color resource id worked out in onCurrentGetResponse, kept so onResume can
       * apply them later.
       */
      String mRole;
      int mRoleColor;
      /**
       * Handler bound to the thread that creates the fragment; the timeline loop and the 10-second
       * button re-enable tasks are posted to it, and onFragmentDeselected removes the timeline
       * task from it.
       */
      Handler mHandler = new Handler();
      /**
       * Host activity, cast in onCreate; background threads use it for runOnUiThread, loading
       * screens and Crouton messages.
       */
      MainActivity ma;
      private AppSettings _appSettings;
      /**
       * Feature switches read once from AppSettings in onCreate; they decide which views are shown
       * and which loader threads start.
       */
      private Boolean _showAlarmButton, _showAvailabilityTimeline, _showPresenceButtons, _showQuickAvailButtons, _showGroups, _showSmartAlarm;
      /**
       * Slash-separated hour lists such as "1/2.5/4" for the quick availability dialog; the
       * extended list is preferred over the old-style one.
       */
      private String _quickAvailHours, _quickAvailHoursOldStyle;


      /**
       * Repaints the timeline legend and background, moves the indicator to the current time, and
       * then posts itself again one minute later, so one post starts a loop that runs until
       * removeCallbacks stops it.
       */
      Runnable mTimelineUpdater = new Runnable() {
            @Override
            public void run() {
                  if (mTimeLineLegend != null && mTimeLineBackground != null) {
                        mTimeLineLegend.populate();
                        mTimeLineBackground.populate();
                  }
                  // The indicator sits in the same FrameLayout as the background, so it reuses the
                  // background's left margin as its own offset.
                  FrameLayout.LayoutParams bglp = (FrameLayout.LayoutParams) mTimeLineBackground.getLayoutParams();
                  int marginLeft = bglp.leftMargin;
                  int width = mTimeLineBackground.getWidth();
                  long start = mTimeLineBackground.getStartTime();
                  long end = mTimeLineBackground.getEndTime();
                  long now = System.currentTimeMillis();
                  // Example: start 08:00, end 12:00, now 09:00 gives ratio 4h / 1h = 4; with width
                  // 600 px the spread is 600 / 4 = 150 px, so the indicator sits 150 px plus the
                  // left margin from the container edge.
                  float ratio = (float) ((float) (end - start) / (float) (now - start));
                  int spread = Math.round((float) width / ratio);
                  FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mTimeLineIndicator.getLayoutParams();
                  lp.setMargins(spread + marginLeft, 0, marginLeft, 0);
                  mTimeLineIndicator.setLayoutParams(lp);
                  mTimeLineIndicator.setVisibility(View.VISIBLE);
                  // Schedules the next run; onFragmentDeselected removes it again through
                  // removeCallbacks.
                  mHandler.postDelayed(this, DateUtils.MINUTE_IN_MILLIS);
            }
      };
      /**
       * Service handed over by onStandByServiceReady; every background runnable uses its mobile
       * agent, so the loaders only run after loadData has delivered it.
       */
      private StandByService es = null;
      /**
       * Whether the activity reported this fragment's data as stale; only then does the full
       * CurrentRefreshRunnable run before the get.
       */
      private boolean needRefresh = false;
      /**
       * Presence switch taken from the "status" field of the presence response; false until a
       * response arrives.
       */
      private Boolean enabledPresence = false;


      @Override
      public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Log.d(TAG, "onCreate");


            // This fragment adds no items of its own to the options menu.
            setHasOptionsMenu(false);
            // The host must be a MainActivity; this cast throws ClassCastException otherwise.
            ma = (MainActivity) getActivity();

            // Get app settings from StandBy application, so we know what features/behaviour to show
            _appSettings = getStandByApplication().getAppSettings();
            // Each key switches one dashboard section on or off for the whole fragment lifetime.
            _showAlarmButton = _appSettings.getBoolSetting("page_dashboard_create_alarm");
            _showAvailabilityTimeline = _appSettings.getBoolSetting("page_dashboard_availability_tl");
            _showPresenceButtons = _appSettings.getBoolSetting("page_dashboard_presence");
            _showQuickAvailButtons = _appSettings.getBoolSetting("page_dashboard_quick_avail");
            _quickAvailHours = _appSettings.getStringSetting("app_agenda_quick_avail_button_extended_custom_hours");
            _quickAvailHoursOldStyle = _appSettings.getStringSetting("app_agenda_quick_avail_button_custom_hours");
            _showGroups = _appSettings.getBoolSetting("page_dashboard_groups_status");
            _showSmartAlarm = _appSettings.getBoolSetting("page_dashboard_smart_alarm");
      }

      /**
       * Callback target of loadData: keeps the service for the background threads and starts
       * loading.
       */
      protected void onStandByServiceReady(StandByService es) {
            Log.w(TAG, "[CurrentFragment] onStandByServiceReady");
            this.self.es = es;

            this.loadActivitySpecificData();
      }

      /**
       * Starts up to three independent threads: current data (always), assemblies when smart alarm
       * is on, and presence when presence buttons are on. They are not ordered against each other,
       * and each reports failure with its own Crouton message.
       */
      public void loadActivitySpecificData() {
            // Current tab data
            new Thread(new Runnable() {
                  @Override
                  public void run() {
                        try {
                              long _s = System.currentTimeMillis();

                              // Shows the pull-to-refresh spinner; onCurrentGetResponse or the
                              // failure path below stops it.
                              ma.startRefreshing(swipeLayout);
                              needRefresh = getStandByActivity().needRefresh(self);

                              if (needRefresh) {
                                    // The refresh time is recorded before the refresh runs, and
                                    // only when a refresh is due.
                                    getStandByActivity().setLatestRefreshNow(self);
                                    new CurrentRefreshRunnable(es.getMobileAgent(), new CurrentRefreshRunnable.Request(), new CurrentRefreshRunnable.Response(), es).run();
                              }

                              // The get runs on every load, stale or not; its Response is handled
                              // in onCurrentGetResponse.
                              new CurrentGetRunnable(es.getMobileAgent(), new CurrentGetRunnable.Request(), new CurrentGetRunnable.Response(), es).run();

                              long duration = System.currentTimeMillis() - _s;
                              Log.w(TAG, "Full loading took; " + duration + " ms");

                              // processActivitySpecificData must run on the UI thread, so it is
                              // handed over with runOnUiThread.
                              ma.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                          processActivitySpecificData();
                                    }
                              });
                        } catch (Throwable e) {
                              e.printStackTrace();
                              ma.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                          swipeLayout.setRefreshing(false);
                                          Crouton.showText(ma, "Could not execute: getCurrentTabData", Style.ALERT, ma.getContentFrame());
                                    }
                              });
                        }
                  }
            }).start();

            // Assemblies data
            if (_showSmartAlarm) {
                  // Refreshes the assemblies and then fetches current data again, so
                  // onCurrentGetResponse sees the updated "assemblies" list and can set the role
                  // button.
                  new Thread(new Runnable() {
                        @Override
                        public void run() {
                              try {
                                    long _s = System.currentTimeMillis();
                                    new AssemblyRefreshRunnable(es.getMobileAgent(), new AssemblyRefreshRunnable.Request(), new AssemblyRefreshRunnable.Response(), es).run();
                                    new CurrentGetRunnable(es.getMobileAgent(), new CurrentGetRunnable.Request(), new CurrentGetRunnable.Response(), es).run();

                                    long duration = System.currentTimeMillis() - _s;
                                    Log.w(TAG, "Loading assemblies took; " + duration + " ms");
                              } catch (Throwable e) {
                                    e.printStackTrace();
                                    ma.runOnUiThread(new Runnable() {
                                          @Override
                                          public void run() {
                                                Crouton.showText(ma, "Could not execute: getAssemblies", Style.ALERT, ma.getContentFrame());
                                          }
                                    });
                              }
                        }
                  }).start();
            }

            // Presence data
            if (_showPresenceButtons) {
                  // The presence result is delivered to onPresenceRefreshRunnableResponse, which
                  // shows or hides the presence section.
                  new Thread(new Runnable() {
                        @Override
                        public void run() {
                              try {
                                    long _s = System.currentTimeMillis();
                                    new PresenceRefreshRunnable(es.getMobileAgent(), new PresenceRefreshRunnable.Request(), new PresenceRefreshRunnable.Response(), es).run();
                                    long duration = System.currentTimeMillis() - _s;
                                    Log.w(TAG, "Loading presence data took; " + duration + " ms");
                              } catch (Throwable e) {
                                    e.printStackTrace();
                                    ma.runOnUiThread(new Runnable() {
                                          @Override
                                          public void run() {
                                                Crouton.showText(ma, "Could not execute: getPresence", Style.ALERT, ma.getContentFrame());
                                          }
                                    });
                              }
                        }
                  }).start();
            }
      }

      @Override
      public void onResume() {
            super.onResume();
            Log.d(TAG, "onResume");

            ((BaseActivity) getActivity()).setTitleByClass(this);

            // Applies a role that arrived while the fragment was hidden; the flag is cleared first
            // so the role is applied once.
            if (mShowRole && mCurrentRoleButton != null) {
                  mShowRole = false;
                  showRole(mRole, mRoleColor);
            }

            // this will trigger a refresh
            loadData();
      }

      @Override
      public void onPause() {
            super.onPause();
            Log.d(TAG, "onPause");
            // Pausing is handled like a tab switch, so the timeline loop stops while the fragment
            // is off screen.
            this.onFragmentDeselected();
      }

      /**
       * When fragment is deselected
       */
      @Override
      public void onFragmentDeselected() {
            Log.d(TAG, "onFragmentDeselected");
            // The "current_active" preference defaults to true here, so a missing value still
            // leads to the flag being cleared and the timeline callbacks removed.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            if (sp.getBoolean("current_active", true)) {
                  // commit writes synchronously, so the next onFragmentSelected reads false and
                  // restarts the loop.
                  sp.edit().putBoolean("current_active", false).commit();
                  if (_showAvailabilityTimeline) {
                        mHandler.removeCallbacks(mTimelineUpdater);
                  }
            }
      }

      /**
       * When a new fragment is selected
       */
      @Override
      public void onFragmentSelected() {
            Log.d(TAG, "onFragmentSelected");

            // Records a screen view under the fragment's canonical class name.
            EasyTracker easyTracker = EasyTracker.getTracker(getContext());
            easyTracker.sendView(TAG);
            Log.w(TAG, "[Analytics] Send view: " + TAG);

            // Data loading starts before the detached-activity check below, so the check only
            // skips the timeline loop.
            loadData();
            if (_showAvailabilityTimeline) {
                  FragmentActivity a = getActivity();
                  if (a == null) {
                        return;
                  }
                  SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(a);
                  // The loop is started only when the flag is false, which keeps repeated
                  // selections from starting a second once-a-minute chain.
                  if (sp.getBoolean("current_active", false) == false) {
                        sp.edit().putBoolean("current_active", true).commit();
                        mHandler.post(mTimelineUpdater);
                  }
            }
      }

      /**
       * Common entry for every reload (resume, selection, configuration change, pull-to-refresh);
       * ma is null until onCreate has run, and then nothing is requested.
       */
      public void loadData() {
            if(ma != null) {
                  // The activity calls back with the service; self routes that callback to this
                  // fragment's own handler.
                  ma.requestService(new onStandByServiceReady() {
                        @Override
                        public void onStandByServiceReady(StandByService es) {
                              self.onStandByServiceReady(es);
                        }
                  });
            }
      }

      public void processActivitySpecificData() {

      }

      /**
       * Only logs.
       */
      public void onRefreshDone() {
            Log.d(TAG, "onRefreshDone()");
      }

      @Override
      public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            if (_showAvailabilityTimeline) {
                  // Runs the updater at once so the indicator is recomputed for the new width; it
                  // also posts a new one-minute follow-up.
                  mHandler.post(mTimelineUpdater); // force refresh of timeline
            }
            this.loadData();
      }

      @Override
      public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Log.d(TAG, "onCreateView");
            super.onCreateView(inflater, container, savedInstanceState);

            // Inflated with a null root, so the layout is not attached to the container here; the
            // fragment manager attaches the returned view.
            View v = inflater.inflate(R.layout.current_fragment, null);

            mCurrentContent = v.findViewById(R.id.current_content);
            mCurrentProgress = v.findViewById(R.id.current_progress);

            mSemiTransparent = v.findViewById(R.id.semitransparent);
            // An empty listener makes the overlay consume clicks, so views beneath it get no
            // touches.
            mSemiTransparent.setOnClickListener(new OnClickListener() {
                  @Override
                  public void onClick(View v) {
                        // intercept onclick events
                  }
            });

            // Find the SwipeRefreshLayout and set color scheme
            swipeLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
            swipeLayout.setOnRefreshListener(this); // Listens when the view is pulled down

            // Spinner colors are given as color resource ids and cycle while refreshing.
            swipeLayout.setColorScheme(
                    R.color.group_state_shortage,
                    R.color.group_state_exact,
                    R.color.group_state_surplus,
                    R.color.group_state_no_wish
            );

            // Alarm button
            alarmContainer = (RelativeLayout) v.findViewById(R.id.alarm_container);
            alarmButton = (Button) v.findViewById(R.id.alarm_button);

            // The alarm section is only made visible here; when the flag is off it keeps the
            // layout's own visibility. The label can be overridden through the "alarm_btn_label"
            // preference.
            if (_showAlarmButton) {
                  alarmContainer.setVisibility(View.VISIBLE);
                  SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                  String label = prefs.getString("alarm_btn_label", getResources().getString(R.string.alarm_button_label_default));
                  alarmButton.setText(label);
            }

            // Presence button & container
            presenceBtn = (Button) v.findViewById(R.id.current_presence);
            presenceHeadingContainer = (FrameLayout) v.findViewById(R.id.current_presence_seperator);
            presenceContainer = (LinearLayout) v.findViewById(R.id.current_presence_container);

            // Presence views start hidden when the feature is off; when it is on,
            // onPresenceRefreshRunnableResponse decides their visibility.
            if (!_showPresenceButtons) {
                  presenceContainer.setVisibility(View.GONE);
                  presenceHeadingContainer.setVisibility(View.GONE);
            }

            return v;
      }

      /**
       * Called by the swipe gesture, by the refresh menu item and after a slot is stored.
       */
      @Override
      public void onRefresh() {
            EasyTracker easyTracker = EasyTracker.getTracker(getContext());
            easyTracker.sendEvent("App", "Refresh", "Current", null);

            // Resets this fragment's refresh timestamp with the activity before loading again.
            getStandByActivity().resetLastRefreshTime(this);
            loadData();
      }

      @Override
      public void onViewCreated(View view, Bundle savedInstanceState) {
            Log.d(TAG, "onViewCreated");
            super.onViewCreated(view, savedInstanceState);

            // The alarm click listener is attached only when the alarm button feature is on.
            if (_showAlarmButton) {
                  alarmButton.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                              sendAlarm("currentfragment_alarmbutton_click");
                        }
                  });
            }

            mCurrentRoleButton = (Button) view.findViewById(R.id.current_rolebutton);
            // Opens AssemblyActivity with "active" set to false in its extras.
            mCurrentRoleButton.setOnClickListener(new OnClickListener() {
                  @Override
                  public void onClick(View v) {
                        Intent startItemIntent = new Intent(getActivity(),
                                AssemblyActivity.class);
                        Bundle startItemBundle = new Bundle();
                        startItemBundle.putBoolean("active", false);
                        startItemIntent.putExtras(startItemBundle);
                        startActivity(startItemIntent);
                  }
            });

            // Hidden when smart alarm is off; onCurrentGetResponse only makes it visible again
            // when smart alarm is on.
            if (!_showSmartAlarm) {
                  mCurrentRoleButton.setVisibility(View.GONE);
            }

            Button fastAvailable = (Button) view
                    .findViewById(R.id.fast_availability_to_available_current_tab);
            Button fastUnavailable = (Button) view
                    .findViewById(R.id.fast_availability_to_unavailable_current_tab);

            if (!_showQuickAvailButtons) {
                  fastAvailable.setVisibility(View.GONE);
                  fastUnavailable.setVisibility(View.GONE);
            }

            // Local copy of the instance used by the quick availability listener.
            final CurrentFragment self = this;
            // hook up fast availability button behavior

            OnClickListener fastAvailabilityButtons = new OnClickListener() {
                  @Override
                  public void onClick(final View v) {

                        // Check if we are offline, if yes: fail behaviour
                        if (self.getStandByActivity().notifyIfOffline(self.getStandByActivity())) {
                              return;
                        }

                        String dialogTitle = getResources().getString(R.string.quick_availability_update_title);

                        if (v.getId() == R.id.fast_availability_to_available_current_tab) {
                              dialogTitle += " " + getResources().getString(R.string.quick_availability_update_title_available);
                        } else if (v.getId() == R.id.fast_availability_to_unavailable_current_tab) {
                              dialogTitle += " " + getResources().getString(R.string.quick_availability_update_title_unavailable);
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(ma);
                        builder.setTitle(dialogTitle);

                        final ArrayAdapter<HoursPair<Float, String>> arrayAdapter = new ArrayAdapter<HoursPair<Float, String>>(
                                ma,
                                android.R.layout.select_dialog_singlechoice);

                        float[] hoursToShow;
                        
                        // try to use custom set options for hours of quick avail extended        
                        if (_quickAvailHours != null && !_quickAvailHours.equals("") && _quickAvailHours.length() > 1) {
                              String[] customOptions = _quickAvailHours.split("/");
                              hoursToShow = new float[customOptions.length];
                                    
                              for (int i = 0; i < customOptions.length; i++) {
                                    String option = customOptions[i];
                                    float hourValue = Float.parseFloat(option);
                                       
                                    hoursToShow[i] = hourValue;
                              }
                        }
                        // try to use custom set options for hours of quick avail (this would be the old style)
                        else if (_quickAvailHoursOldStyle != null && !_quickAvailHoursOldStyle.equals("") && _quickAvailHoursOldStyle.length() > 1) {
                              String[] customOptions = _quickAvailHoursOldStyle.split("/");
                              hoursToShow = new float[customOptions.length];
                                       
                              for (int i = 0; i < customOptions.length; i++) {
                                    String option = customOptions[i];
                                    float hourValue = Float.parseFloat(option);
                                          
                                    hoursToShow[i] = hourValue;
                              }      
                        } else {
                              // Use default hours to show
                              hoursToShow = Constants.QUICK_AVAIL_HOUR_OPTIONS;
                        }
                                 
                        String hourLabel = getResources()
                                .getString(R.string.quick_availability_hour);
                        for (float nrHours : hoursToShow) {

                              // Whole values drop the decimals and fractions keep them: 4.0
                              // becomes "4" and 2.5 becomes "2.5", each followed by the localized
                              // hour word.
                              String whole = nrHours % 1 != 0 ? String.format("%s", nrHours) : String.format("%.0f", nrHours);
                              String label = whole + " " + hourLabel;
                              arrayAdapter.add(new HoursPair(nrHours, label));
                        }

                        // Cancel button
                        builder.setNegativeButton(getResources().getString(R.string.btn_cancel),
                                new DialogInterface.OnClickListener() {

                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                      }
                                });

                        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                              @Override
                              public void onClick(DialogInterface dialog, int which) {
                                    // Reads the hours from the chosen row of the adapter.
                                    Float nrHours = (Float) ((HoursPair) arrayAdapter.getItem(which)).first;
                                    Calendar currentCal = Calendar.getInstance();
                                    currentCal.setTimeInMillis(System.currentTimeMillis());
                                    currentCal.set(Calendar.MILLISECOND, 0);
                                    currentCal.set(Calendar.SECOND, 0);
                                    // Start is now cut down to the whole minute, in epoch seconds.
                                    // Example: 10:17:42 becomes 10:17:00.
                                    long startTime = currentCal.getTimeInMillis() / 1000;

                                    // End is now plus the hours rounded to whole seconds, also cut
                                    // to the minute. Example: 2.5 h is 9000 s, so 10:17:42 gives
                                    // 12:47:42 and then 12:47:00.
                                    currentCal.setTimeInMillis(System.currentTimeMillis() + Math.round(3600 * nrHours) * 1000L);
                                    currentCal.set(Calendar.MILLISECOND, 0);
                                    currentCal.set(Calendar.SECOND, 0);
                                    long endTime = currentCal.getTimeInMillis() / 1000;

                                    //insert slot 
                                    Slot_Old slot = new Slot_Old();
                                    slot.setStart(startTime);
                                    slot.setEnd(endTime);
                                    // A one-off slot, not a repeating one.
                                    slot.setRepeat(0);

                                    if (v.getId() == R.id.fast_availability_to_available_current_tab) {
                                          Log.w(TAG, "Clicked fast availability button -> Go available");
                                          // Value 0 marks the slot as available and value 1 as
                                          // unavailable.
                                          slot.setValue(0);

                                          // disable button for now..
                                          fastAvailable.setEnabled(false);
                                          mHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                      fastAvailable.setEnabled(true);
                                                }
                                          }, 10000);

                                          EasyTracker easyTracker = EasyTracker.getTracker(getContext());
                                          easyTracker.sendEvent("AgendaEdit", "QuickButton", "Current", 1L);

                                    } else if (v.getId() == R.id.fast_availability_to_unavailable_current_tab) {
                                          Log.w(TAG, "Clicked fast availability button -> Go Unavailable");
                                          slot.setValue(1);

                                          // disable button for now..
                                          fastUnavailable.setEnabled(false);
                                          mHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                      fastUnavailable.setEnabled(true);
                                                }
                                          }, 10000);

                                          EasyTracker easyTracker = EasyTracker.getTracker(getContext());
                                          easyTracker.sendEvent("AgendaEdit", "QuickButton", "Current", 0L);
                                    }

                                    dialog.dismiss();

                                    // Planning decides whether the slot needs a shortage check; if
                                    // so the result comes back in onShortagePrecheckRunnable,
                                    // otherwise the slot is stored at once.
                                    if (Planning.shouldRunShortagePrecheck(slot)) {
                                          Log.w(TAG, "Run shortage precheck");
                                          EasyTracker easyTracker = EasyTracker.getTracker(getContext());
                                          easyTracker.sendEvent("AgendaEdit", "ShortageCheck", "Running", null);

                                          CurrentFragment.this.runShortagePrecheck(slot);

                                    } else {
                                          Log.w(TAG, "Don't shortage precheck, directly update user planning");
                                          CurrentFragment.this.insertUserTimeSlot(slot);
                                    }


                              }
                        });

                        builder.show();
                  }
            };

            // Both buttons share the listener, which tells them apart by view id.
            fastAvailable.setOnClickListener(fastAvailabilityButtons);
            fastUnavailable.setOnClickListener(fastAvailabilityButtons);
            
            // if no fastavail buttons, availtimeline and smart alarm: don't show fastavail buttons header
            if (! _showAvailabilityTimeline && ! _showQuickAvailButtons && ! _showSmartAlarm) {
                  mAvailHeadingContainer = (FrameLayout) view.findViewById(R.id.current_availability_seperator);
                  mAvailHeadingContainer.setVisibility(View.GONE);
            }

            // Timeline config
            mTimelineContainer = (FrameLayout) view.findViewById(R.id.current_timeline_container);
            mTimeLineLegend = (TimeLineLegend) view.findViewById(R.id.current_timeline_legend);
            mTimeLineBackground = (TimeLineBackground) view.findViewById(R.id.current_timeline_background);
            final MainActivity ma = (MainActivity) getActivity();
            // Clicking the timeline only records an analytics event.
            mTimeLineBackground.setOnClickListener(new OnClickListener() {
                  @Override
                  public void onClick(View v) {
                        EasyTracker easyTracker = EasyTracker.getTracker(getContext());
                        easyTracker.sendEvent("NavigateTo", "Agenda", "CurrentTimeline", null);
                  }
            });
            mTimeLineBar = (TimeLineBar) view.findViewById(R.id.current_timeline);
            mTimeLineIndicator = view.findViewById(R.id.current_timeline_indicator);

            // With the timeline off, the whole container and its parts are hidden; the updater is
            // still posted from onConfigurationChanged and onCurrentGetResponse.
            if (!_showAvailabilityTimeline) {
                  mTimelineContainer.setVisibility(View.GONE);
                  mTimeLineLegend.setVisibility(View.GONE);
                  mTimeLineBackground.setVisibility(View.GONE);
                  mTimeLineBar.setVisibility(View.GONE);
                  mTimeLineIndicator.setVisibility(View.GONE);
            }


            mGroupHeadingContainer = (FrameLayout) view.findViewById(R.id.current_groups_seperator);

            mGroupStati = (LinearLayout) view.findViewById(R.id.current_groupstati);
            // With groups off, both the heading and the list stay hidden and onCurrentGetResponse
            // skips building rows.
            if (!_showGroups) {
                  mGroupHeadingContainer.setVisibility(View.GONE);
                  mGroupStati.setVisibility(View.GONE);
            }


      }

      /**
       * Shows a short toast, then posts a TriggerSilentAlarmEvent on the Otto bus from a worker
       * thread, tagged with a prefix plus the calling origin.
       */
      private void sendAlarm(final String serviceOrigin) {
            Toast.makeText(ma, "Alarm", Toast.LENGTH_SHORT).show();

            new Thread(new Runnable() {
                  @Override
                  public void run() {
                        try {
                              BusProvider.getBus().post(new TriggerSilentAlarmEvent("standbyservice_sendAlarm_" + serviceOrigin));

                        } catch (Throwable e) {
                              e.printStackTrace();
                              ma.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                          Crouton.showText(ma, "Could not execute: AlarmWithPresetSendRunnable", Style.ALERT, ma.getContentFrame());
                                    }
                              });
                        }
                  }
            }).start();
      }

      /*
       * Precheck the slot that is going to be set
       */
      private void runShortagePrecheck(final Slot_Old checkSlot) {
            // Blocks the screen with the precheck loading view; both the success and the failure
            // path below hide it again.
            ma.startLoadingScreen(BaseActivity.LOADING_TYPE_SHORTAGE_PRECHECK);

            new Thread(new Runnable() {
                  @Override
                  public void run() {
                        try {
                              long _s = System.currentTimeMillis();
                              // The request carries the logged-in username and the slot; the
                              // Response is tagged with this class so the shared handler can tell
                              // which page asked.
                              new ShortagePrecheckRunnable(es.getMobileAgent(), new ShortagePrecheckRunnable.Request()
                                      .setUuid(es.getMobileAgent().getUsername())
                                      .setSlot(checkSlot), new ShortagePrecheckRunnable.Response().setPageToCheck(CurrentFragment.class), es).run();

                              long duration = System.currentTimeMillis() - _s;
                              Log.w(TAG, "Precheck shortage took; " + duration + " ms");

                              ma.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                          ma.hideLoadingScreen();
                                    }
                              });
                        } catch (Throwable e) {
                              e.printStackTrace();
                              ma.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                          Crouton.showText(ma, "Could not execute: precheck slot", Style.ALERT, ma.getContentFrame());
                                          ma.hideLoadingScreen();
                                    }
                              });
                        }
                  }
            }).start();
      }

      /***
       * This is the response from shortage precheck of dialogs.
       *
       * @param data
       */
      @Subscribe
      public void onShortagePrecheckRunnable(final ShortagePrecheckRunnable.Response data) {
            // Other pages receive the same Response type, so only responses tagged with this class
            // are handled here.
            if (!data.getPageToCheck().equals(CurrentFragment.class)) {
                  return; // not for this dialog, return
            }

            System.out.println("[Shortage precheck] Data from shortage precheck:");
            System.out.println(data.getData());

            // A positive count asks the user to confirm; zero or less stores the slot directly.
            if (data.getShortageCount() > 0) {
                  System.out.println("[Shortage precheck] This change will cause a shortage in " + data.getShortageCount() + " of your groups");

                  AlertDialog.Builder builder = new AlertDialog.Builder(self.ma);
                  builder.setTitle(R.string.state_group_shortage);

                  // The shortage count is formatted into the warning text.
                  builder.setMessage(getResources().getString(R.string.alert_causing_shortage, data.getShortageCount()));

                  // Yes button
                  builder.setPositiveButton(getResources().getString(R.string.yes_continue),
                          new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                      EasyTracker easyTracker = EasyTracker.getTracker(getContext());
                                      easyTracker.sendEvent("AgendaEdit", "ShortageCheck", "IgnoreWarning", null);

                                      dialog.dismiss();
                                      // Confirming stores the slot carried back in the response,
                                      // which is the one that was checked.
                                      CurrentFragment.this.insertUserTimeSlot(data.getSlot());
                                }
                          });

                  // No button
                  builder.setNegativeButton(getResources().getString(R.string.no),
                          new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                      EasyTracker easyTracker = EasyTracker.getTracker(getContext());
                                      easyTracker.sendEvent("AgendaEdit", "ShortageCheck", "AcceptWarning", null);

                                      dialog.dismiss();
                                      // Declining stores nothing and only re-enables the quick
                                      // buttons.
                                      CurrentFragment.this.cancelledTimeslotUpdate();
                                }
                          });

                  builder.show();

            } else {
                  System.out.println("[Shortage precheck] This change will not cause any shortage in any of your groups");
                  //insert timeslot
                  insertUserTimeSlot(data.getSlot());
            }
      }

      /**
       * Re-enables both quick buttons after a declined shortage warning. When the view is gone,
       * getView returns null and the resulting exception is caught and printed.
       */
      private void cancelledTimeslotUpdate() {
            // let buttons blink again
            try {
                  Button fastAvailable = (Button) getView().findViewById(R.id.fast_availability_to_available_current_tab);
                  Button fastUnavailable = (Button) getView().findViewById(R.id.fast_availability_to_unavailable_current_tab);

                  fastAvailable.setEnabled(true);
                  fastUnavailable.setEnabled(true);
            } catch (Exception ex) {
                  ex.printStackTrace();
            }
      }


      /*
       * Insert a timeslot in agenda of user
       */
      private void insertUserTimeSlot(final Slot_Old slot) {
            // Shows the quick-update loading view, then stores the slot on a worker thread.
            ma.startLoadingScreen(BaseActivity.LOADING_TYPE_UPDATE_AGENDA_QUICK);

            new Thread(new Runnable() {
                  @Override
                  public void run() {
                        try {
                              long _s = System.currentTimeMillis();
                              // Slot times are kept in seconds, so they are multiplied by 1000 to
                              // give milliseconds for the request.
                              new SlotSetRunnable(
                                      es.getMobileAgent(),
                                      new SlotSetRunnable.Request(slot, slot.getStart() * 1000L, slot.getEnd() * 1000L, true),
                                      new SlotSetRunnable.Response(),
                                      es
                              ).run();

                              long duration = System.currentTimeMillis() - _s;
                              Log.w(TAG, "Updating status took; " + duration + " ms");

                              ma.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                          ma.hideLoadingScreen();

                                          // reset refreshtime for agenda and currentfragments
                                          self.getStandByActivity().resetLastRefreshTime(CurrentFragment.class.getCanonicalName());
                                          self.getStandByActivity().resetLastRefreshTime(MyAgendaFragment.class.getCanonicalName());
                                          self.getStandByActivity().resetLastRefreshTime(RolesAgendaFragment.class.getCanonicalName());

                                          onRefresh();
                                    }
                              });
                        } catch (Throwable e) {
                              e.printStackTrace();
                              ma.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                          // On failure only the error is shown and the loading
                                          // view is hidden; the buttons wait for their 10-second
                                          // re-enable.
                                          Crouton.showText(ma, "Could not execute: set slot", Style.ALERT, ma.getContentFrame());
                                          ma.hideLoadingScreen();
                                    }
                              });
                        }
                  }
            }).start();
      }

      /**
       * Ends the refresh state through doneRefresh, then shows any error text after cancelling
       * queued Croutons so that only the newest one is shown.
       */
      @Subscribe
      public void onCurrentRefreshResponse(CurrentRefreshRunnable.Response response) {
            Log.d(TAG, "onCurrentRefreshResponse");
            doneRefresh(response);

            Throwable error = response.getThrowable();
            if (error != null) {
                  error.printStackTrace();

                  Crouton.cancelAllCroutons();
                  Crouton.showText(getActivity(), error.getMessage(), Style.ALERT, ((MainActivity) getActivity()).getContentFrame());
            }
      }

      /**
       * Handle response of setting time slot to be available or unavailable
       *
       * @param response
       */
      @Subscribe
      public void onSlotSetResponse(SlotSetRunnable.Response response) {
            this.doneRefresh(response);
            Log.w(TAG, "Confirmed: Availability is updated [CurrentFragment]");
            if (getView() != null && getView().findViewById(R.id.fast_availability_to_available_current_tab) != null) {
                  getView().findViewById(R.id.fast_availability_to_available_current_tab).setEnabled(true);
                  getView().findViewById(R.id.fast_availability_to_unavailable_current_tab).setEnabled(true);
            }

            Throwable error = response.getThrowable();
            if (error != null) {
                  Crouton.showText(getActivity(), error.getMessage(), Style.ALERT, ((MainActivity) getActivity()).getContentFrame());
            } else if (response.getShowCrouton()) {
                  String msg = this.getString(R.string.quick_availability_update, response.getHoursAsFloat());
                  Crouton.showText(getStandByActivity(), msg, Style.INFO, ((MainActivity) getActivity()).getContentFrame());
            }
      }

      @Override
      public void onPrepareOptionsMenu(Menu menu) {
            super.onPrepareOptionsMenu(menu);

            if (this.enabledPresence != null && this.enabledPresence) {
            }
      }

      @Override
      public boolean onOptionsItemSelected(MenuItem item) {
            // When offline, the item is consumed here and nothing else runs.
            if (getStandByActivity().notifyIfOffline()) {
                  return true;
            }

            switch (item.getItemId()) {
                  // The refresh case continues into default, which only breaks, so the item still
                  // reaches super.
                  case R.id.action_refresh:
                        onRefresh();
                  default:
                        break;
            }

            return super.onOptionsItemSelected(item);
      }

      /**
       * Renders "standby as" followed by the role in italics in the role's color. The mask drops
       * the alpha byte: 0xFF33AA00 becomes 0x33AA00, which formats as "33aa00" for the font tag.
       */
      private void showRole(String role, int roleColor) {

            int color = getResources().getColor(roleColor) & 0xffffff;
            String hexColor = String.format("%06x", color);
            mCurrentRoleButton.setText(
                    Html.fromHtml(getResources().getString(R.string.current_standbyas) +
                            " <i><font color=\"#" + hexColor + "\">" + role + "</font></i>" + "&nbsp;"));
      }

      /**
       * Handles the current-data response: it moves the timeline, fills the availability bar from
       * "slots", works out the role from "assemblies", and builds the group rows from "balance". A
       * response with an error skips all of this, and a null data map returns before the spinner
       * is stopped.
       */
      @Subscribe
      public void onCurrentGetResponse(CurrentGetRunnable.Response response) {

            if (response.getThrowable() == null) {
                  Map<String, Object> data = response.getData();
                  if (data == null) {
                        return;
                  }
                  if (_showAvailabilityTimeline) {
                        mHandler.post(mTimelineUpdater);
                  }

                  JOM.getInstance();
                  List slots = (List) data.get("slots");
                  // The availability bar is rebuilt from the raw slot list.
                  mTimeLineBar.populate(slots);

                  // Work out user's role
                  List<AssemblyEntry> assemblies = (LinkedList<AssemblyEntry>) data.get("assemblies");
                  mRole = getString(R.string.current_header_norole);
                  mRoleColor = R.color.user_state_unavailable;
                  String myId = ((MainActivity)getActivity()).getLoggedInUserId();
                  if (assemblies != null && assemblies.size() > 0) {

                        for (AssemblyEntry assembly : assemblies) {
                              if (myId.equals(assembly.getUserId())) {
                                    mRole = assembly.getRole();
                                    mRoleColor = R.color.user_state_available;
                                    break;
                              }
                        }
                        
                        // The button is shown whenever assemblies exist and smart alarm is on,
                        // even if none of them is the user's, in which case it shows the no-role
                        // text.
                        if (_showSmartAlarm) {
                              mCurrentRoleButton.setVisibility(View.VISIBLE);
                        }
                       
                        if (isVisible()) {
                              showRole(mRole, mRoleColor);
                        } else {
                              // When the fragment is not visible, only the flag is set; the role
                              // text is applied in onResume.
                              mShowRole = true;
                        }
                  } else {
                        // With no assemblies, the role button is hidden whatever the feature flag
                        // says.
                        mCurrentRoleButton.setVisibility(View.GONE);
                  }

                  // Groups are only shown if the groups setting is active
                  if (_showGroups) {

                        // Groups configuration
                        Map<String, List<Map<String, Object>>> statiMap = (Map<String, List<Map<String, Object>>>) data.get("balance");
                        // The balance map is cut down to monitored groups and turned into a flat
                        // GroupSlot list, which can hold null entries as separators.
                        List<GroupSlot> allGroupStatiList = GroupsOverviewGetRunnable.process(GroupsOverviewGetRunnable.filterOnlyMonitored(statiMap), null);

                        // Old rows are removed so each response rebuilds the list from scratch.
                        mGroupStati.removeAllViews();
                        LayoutInflater inflater = LayoutInflater.from(getActivity());
                        final MainActivity ma = (MainActivity) getActivity();

                        // nogroups counts the rows drawn, and nulls counts separators; the loop
                        // stops at the second null, so only entries before it become rows.
                        int nogroups = 0;
                        int nulls = 0;
                        for (final GroupSlot group : allGroupStatiList) {
                              if (group == null) {
                                    if (++nulls == 2) {
                                          break;
                                    }
                                    continue;
                              }
                              ++nogroups;
                              View currentGroupView = inflater.inflate(R.layout.current_group_item, null);

                              int mainres, statusres, tlres, tlres2;
                              // The sign of val2 picks the state: below 0 is shortage, 0 is exact
                              // ("enough"), above 0 is surplus; the four drawables follow the
                              // state.
                              int val2 = group.getVal2();
                              String state;
                              if (val2 < 0) {
                                    state = getString(R.string.state_group_shortage);
                                    mainres = R.drawable.group_item_shortage_main;
                                    statusres = R.drawable.group_item_shortage_status;
                                    tlres = R.drawable.group_item_left_shortage_timeline;
                                    tlres2 = R.drawable.group_item_right_shortage_timeline;
                              } else if (val2 == 0) {
                                    state = getString(R.string.state_group_enough);
                                    mainres = R.drawable.group_item_exact_main;
                                    statusres = R.drawable.group_item_exact_status;
                                    tlres = R.drawable.group_item_left_exact_timeline;
                                    tlres2 = R.drawable.group_item_right_exact_timeline;
                              } else {
                                    state = getString(R.string.state_group_surplus);
                                    mainres = R.drawable.group_item_surplus_main;
                                    statusres = R.drawable.group_item_surplus_status;
                                    tlres = R.drawable.group_item_left_surplus_timeline;
                                    tlres2 = R.drawable.group_item_right_surplus_timeline;
                              }
                              VerticalTextView status = (VerticalTextView) currentGroupView.findViewById(R.id.current_group_item_status);
                              status.setBackgroundDrawable(getResources().getDrawable(statusres));
                              status.setText(state.toUpperCase());

                              View leftView = currentGroupView.findViewById(R.id.current_group_item_timeline_left);
                              View rightView = currentGroupView.findViewById(R.id.current_group_item_timeline_right);
                              float percentage = 0f;

                              // Find out when the next change of state to shortage/exact/surplus is for this group
                              long rawOtherTime = 0l;
                              String groupSeriesName = group.getOwnerName();

                              long now = System.currentTimeMillis();
                              for (final GroupSlot q : allGroupStatiList) {
                                    if (q == null) {
                                          continue;
                                    }
                                    if (q.getOwnerName().equals(groupSeriesName)) {
                                          if (q.getStart() <= now) {
                                                continue;
                                          }
                                          if (q.getStart() < rawOtherTime || rawOtherTime == 0) {
                                                if (group.getVal2() >= 0 && q.getVal2() < 0) {
                                                      rawOtherTime = q.getStart();
                                                }
                                                if (group.getVal2() < 0 && q.getVal2() >= 0) {
                                                      rawOtherTime = q.getStart();
                                                }
                                          }
                                    }
                              }
                              // Correct timeraw for timeline synchronisation
                              long otherTime = rawOtherTime - mTimeLineBackground.getStartTime();
                              int nBlocks = mTimeLineBackground.getBlockCount();
                              // each timeline block spans 30 minutes
                              int nMinutesInTimeline = nBlocks * 30;
                              long timeframeToShow = (long) nMinutesInTimeline * DateUtils.MINUTE_IN_MILLIS;

                              // When an event happens in the future
                              if (rawOtherTime != 0) {
                                    // Example: a change 1 h after the timeline start gives
                                    // 3,600,000 / 14,400,000 = 0.25 of the bar.
                                    percentage = (float) ((float) otherTime / (float) timeframeToShow);
                              }
                              // Otherwise, no change of state was found
                              else {
                                    percentage = 1f;
                              }

                              // First case, the next state event happens outside the next currently displayed timeline, all blocks should have the same color
                              if (percentage >= 1) {
                                    leftView.setBackgroundDrawable(getResources().getDrawable(tlres));
                                    rightView.setBackgroundDrawable(getResources().getDrawable(tlres2));
                                    percentage = 0.5f;
                              }
                              //  Second case, group is of the past: all blocks of timeline should be more or less transparent
                              else if (percentage <= 0) {
                                    leftView.setBackgroundDrawable(getResources().getDrawable(R.drawable.group_item_left_empty_timeline));
                                    rightView.setBackgroundDrawable(getResources().getDrawable(R.drawable.group_item_right_empty_timeline));
                                    percentage = 0.5f;
                              }
                              // Last case, a future change of state will occur within the next timeline, both colors should be shown
                              else {
                                    leftView.setBackgroundDrawable(getResources().getDrawable(tlres));
                                    rightView.setBackgroundDrawable(getResources().getDrawable(R.drawable.group_item_right_empty_timeline));
                              }

                              // Divide in two parts
                              float percentageother = 1.0f - percentage;
                              LinearLayout.LayoutParams lp0 = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, percentage);
                              leftView.setLayoutParams(lp0);
                              rightView.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, percentageother));

                              View mainItem = currentGroupView.findViewById(R.id.group_item_main);
                              mainItem.setBackgroundDrawable(getResources().getDrawable(mainres));

                              TextView primary = (TextView) mainItem.findViewById(R.id.group_item_primary);
                              // The heading shows the owner name with (val1 + val2)/val1; example:
                              // val1 3 and val2 -1 gives "(2/3)".
                              String s = "<b>"
                                      + group.getOwnerName()
                                      + " ("
                                      + (group.getVal1() + group.getVal2())
                                      + "/"
                                      + group.getVal1() + ")" + "</b>";

                              primary.setText(Html.fromHtml(s));
                              TextView secondary = (TextView) mainItem.findViewById(R.id.group_item_secondary);

                              // The "until" line is only filled when a future state change was
                              // found.
                              if (rawOtherTime > 0) {
                                    String s2 = "<i>" + getString(R.string.until) + " " + DateFormatter.formatDateTime(getActivity(), new Date(rawOtherTime)) + "</i>";
                                    secondary.setText(Html.fromHtml(s2));
                              }

                              // Zero height with weight 1 makes all group rows share the list's
                              // height equally.
                              mGroupStati.addView(currentGroupView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

                              // attach event handler
                              final String groupId = group.getOwnerId();
                              currentGroupView.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                          EasyTracker easyTracker = EasyTracker.getTracker(getContext());
                                          easyTracker.sendEvent("NavigateTo", "Groups", "CurrentGroups", null);

                                          Bundle b = new Bundle();
                                          b.putString("groupId", groupId);
                                          Intent i = new Intent(getActivity(), GroupsDetailsActivity.class);
                                          i.putExtras(b);
                                          startActivity(i);
                                    }
                              });

                        }

                        // feedback no groups?
                        if (nogroups == 0) {
                              mCurrentContent.findViewById(R.id.current_groups_feedback_no_groups).setVisibility(View.VISIBLE);
                        } else {
                              mCurrentContent.findViewById(R.id.current_groups_feedback_no_groups).setVisibility(View.GONE);
                        }

                        mGroupStati.requestLayout();
                  }
            }
            // Stops the spinner after both success and error responses.
            swipeLayout.setRefreshing(false);
      }

      /**
       * This will get the data from the Runnable request and show details onscreen
       *
       * @param response
       */
      @Subscribe
      public void onPresenceRefreshRunnableResponse(final PresenceRefreshRunnable.Response response) {
            // Retrieve the result map from server returns the result
            final HashMap result = response.getResult();

            // The presence section is shown only when the result has a non-null "present" value;
            // otherwise both presence views are hidden.
            if (result != null && result.containsKey("present") && result.get("present") != null) {
                  Boolean present = (Boolean) result.get("present");
                  // Location falls back to the "detecting" text, a blank minorName counts as none,
                  // and a mode other than MAN or AUTO adds no mode label.
                  String locationName = getResources().getString(R.string.modeauto_detecting);
                  String minorName = null;
                  String mode = "";
                  if (result.containsKey("location") && result.get("location") != null) {
                        locationName = result.get("location").toString();
                  }
                  if (result.containsKey("minorName") && result.get("minorName") != null && !result.get("minorName").toString().equalsIgnoreCase("")) {
                        minorName = result.get("minorName").toString();
                  }
                  if (result.containsKey("mode") && result.get("mode") != null) {
                        String modeValue = result.get("mode").toString();
                        if (modeValue.equals("MAN")) {
                              mode = "(" + getResources().getString(R.string.modemanual) + ")";
                        } else if (modeValue.equals("AUTO")) {
                              mode = "(" + getResources().getString(R.string.modeauto) + ")";
                        }
                  }
                  // Check if presence is enabled by user
                  this.enabledPresence = false;
                  if (result.containsKey("status")) {
                        this.enabledPresence = (Boolean) result.get("status");
                  }

                  // if presence is enabled, show icon in actionbar
                  if (this.enabledPresence != null && this.enabledPresence) {
                        getActivity().supportInvalidateOptionsMenu();
                  } else {
                        present = null; // hide presence if disabled
                  }

                  // hook up opening location list with actual current location
                  final String fPresenceLocation = locationName;

                  presenceBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                              EasyTracker easyTracker = EasyTracker.getTracker(getContext());
                              easyTracker.sendEvent("Presence", "Selector", "Open", null);

                              Intent select = new Intent(ma, PresenceLocationActivity.class);

                              try {
                                    select.putExtra("currentLocationName", fPresenceLocation);
                              } catch (Exception ex) {
                                    ex.printStackTrace();
                              }
                              startActivity(select);
                        }
                  });

                  // Show presence based on response from server
                  if (present != null && present) {
                        presenceHeadingContainer.setVisibility(View.VISIBLE);
                        presenceContainer.setVisibility(View.VISIBLE);
                        presenceBtn.setBackgroundResource(R.drawable.btn_green);
                        presenceBtn.setTextColor(-1); // white

                        if (minorName != null) {
                              presenceBtn.setText(getResources().getString(R.string.present) + ": " + locationName + " (" + minorName + ") " + mode);
                        } else {
                              presenceBtn.setText(getResources().getString(R.string.present) + ": " + locationName + " " + mode);
                        }
                  } else if (present != null && !present) {
                        presenceHeadingContainer.setVisibility(View.VISIBLE);
                        presenceContainer.setVisibility(View.VISIBLE);
                        presenceBtn.setBackgroundResource(R.drawable.btn_red);
                        presenceBtn.setTextColor(-1); // white
                        presenceBtn.setText(getResources().getString(R.string.notpresent) + " " + mode);
                  }
                  // Otherwise hide this from interface
                  else {
                        presenceHeadingContainer.setVisibility(View.GONE);
                        presenceContainer.setVisibility(View.GONE);
                  }
            } else {
                  presenceHeadingContainer.setVisibility(View.GONE);
                  presenceContainer.setVisibility(View.GONE);
            }

      }

      @Override
      public int getIconId() {
            // No tab icon id is given; the tab uses the title below.
            return 0;
      }

      @Override
      public int getTitleId() {
            return R.string.tab_current;
      }

      /**
       * No refresh handler is given; this fragment schedules its own work on mHandler.
       */
      @Override
      public Handler getRefreshHandler() {
            return null;
      }

      /**
       * Does nothing; reloading in this class goes through loadData.
       */
      public void refresh(boolean fromCache) {}
}
