/*
 * Shows one of two dashboards, chosen by the bhv_telefoon_only setting read in onCreate: a list of
 * emergency-number call buttons, or a WebView page loaded from a local HTML asset. On the WebView
 * path, Java pushes state into the page through javascript: URLs once onPageFinished sets
 * webviewFinishedLoading, and the page calls back through an object exposed as "Android" to
 * navigate, compose, place calls or change presence. Data flows from loadData, which requests the
 * service, to loadActivitySpecificData, which runs refresh runnables on background threads, and
 * then to the @Subscribe handlers, which store results and forward them to the page or the
 * active-incident banner. Presence results that arrive before the page has finished loading are
 * kept in fields and replayed from onPageFinished.
 */
package com.velrovia.standby_vanilla.fragments.drawermenu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.app.AlarmComposeActivity;
import com.velrovia.standby_vanilla.app.AlarmDetailsActivity;
import com.velrovia.standby_vanilla.app.AlarmFlowActivity;
import com.velrovia.standby_vanilla.app.BaseActivity;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.app.MessageComposeActivity;
import com.velrovia.standby_vanilla.app.PresenceLocationActivity;
import com.velrovia.standby_vanilla.app.VoipActivity;
import com.velrovia.standby_vanilla.app.VoipChannelsListActivity;
import com.velrovia.standby_vanilla.backend_entities.incident.AlarmConfiguration;
import com.velrovia.standby_vanilla.backend_entities.incident.Incident_row;
import com.velrovia.standby_vanilla.callbacks.onStandByServiceReady;
import com.velrovia.standby_vanilla.dialogs.AlarmTemplatesDialog;
import com.velrovia.standby_vanilla.events.RequestSSIDPresenceCheckEvent;
import com.velrovia.standby_vanilla.events.RestartGeofenceServiceEvent;
import com.velrovia.standby_vanilla.events.SetUserPresenceEvent;
import com.velrovia.standby_vanilla.events.StandByAppEvent;
import com.velrovia.standby_vanilla.events.logevents.AppLogEvent;
import com.velrovia.standby_vanilla.events.logevents.PresenceAppLogEvent;
import com.velrovia.standby_vanilla.fragments.ProfileFragment;
import com.velrovia.standby_vanilla.jackson.JOM;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.runnables.AlarmPresetsRefreshRunnable;
import com.velrovia.standby_vanilla.runnables.AlarmsOverviewRefreshRunnable;
import com.velrovia.standby_vanilla.runnables.MembersPresenceRefreshRunnable;
import com.velrovia.standby_vanilla.runnables.PresenceAutoLocationSetRunnable;
import com.velrovia.standby_vanilla.runnables.PresenceRefreshRunnable;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.CheckPermissions;
import com.velrovia.standby_vanilla.util.EasyTracker;
import com.velrovia.standby_vanilla.util.GetUserInfo;
import com.velrovia.standby_vanilla.util.LollipopFixedWebView;
import com.velrovia.standby_vanilla.util.RequestPermissions;
import com.velrovia.standby_vanilla.util.Settings;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.otto.Subscribe;
import com.viewpagerindicator.BubbleTabFragment;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing OnRefreshListener lets the swipe-down gesture on swipeLayout call onRefresh, which
 * runs a full refreshDashboard.
 */
public class DashboardWebviewFragment extends BubbleTabFragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = DashboardWebviewFragment.class.getCanonicalName();
    /**
     * Kept as a named reference so anonymous classes, such as the JavaScript bridge's Runnables,
     * can reach the fragment when their own this is the inner object.
     */
    private final DashboardWebviewFragment self = this;
    /**
     * Holds lower-cased setting keys mapped to their boolean values. onPageFinished serializes the
     * map to JSON and passes it to the page's setToggles function, so the page sees these exact
     * key names.
     */
    private HashMap<String, Object> _appSettingsDashboard = new HashMap<>();
    private AppSettings _appSettings;
    private Boolean _showPresenceButtons;
    /**
     * Decides which layout onCreateView inflates. It is a Boolean that is unboxed there, so
     * onCreate must have filled it before the view is created.
     */
    private Boolean _bhvTelefoonDashboard;
    MainActivity ma;
    private SharedPreferences prefs;
    /**
     * The active-incident banner. It is only found in the WebView branch, and
     * showActiveIncidentLayout shows, fills or hides it.
     */
    View activeIncidentTopLayout;
    /**
     * The number of open incidents that involve the logged-in user. It is reset to 0 on every
     * alarms-overview response before counting starts.
     */
    private int openIncidents = 0;
    /**
     * Alarm templates from the presets response. They name incidents whose text is empty or short,
     * and the map stays empty until the first successful presets response arrives.
     */
    private Map<String, AlarmConfiguration> alarmTemplates = new HashMap<>();

    public void refresh(boolean forceRefresh) {
    }

    public void processActivitySpecificData() {

    }

    /**
     * Set only in onStandByServiceReady. Every background thread in loadActivitySpecificData
     * dereferences it, so that method must run after the service is ready.
     */
    private StandByService standByService = null;

    /**
     * Assigned only in the WebView branch of onCreateView. With the bhv layout it stays null,
     * which is why onDestroy and refreshDashboard check wv before using it.
     */
    SwipeRefreshLayout swipeLayout;
    LollipopFixedWebView wv;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        // The dashboard adds no options-menu items of its own.
        setHasOptionsMenu(false);

        // The cast assumes the host activity is a MainActivity. The field is later used for
        // navigation, croutons and intents.
        ma = (MainActivity) getActivity();

        _appSettings = getStandByApplication().getAppSettings();
        _showPresenceButtons = _appSettings.getBoolSetting("page_dashboard_presence");
        _bhvTelefoonDashboard = _appSettings.getBoolSetting("bhv_telefoon_only");

        // toLowerCase on these literals returns the same text, so each map key equals the setting
        // name it was read from.
        _appSettingsDashboard.put(("app_dashboard__button_start_alarm").toLowerCase().toString(), _appSettings.getBoolSetting("app_dashboard__button_start_alarm"));
        _appSettingsDashboard.put(("app_dashboard__button_compose_alarm").toLowerCase().toString(), _appSettings.getBoolSetting("app_dashboard__button_compose_alarm"));
        _appSettingsDashboard.put(("app_dashboard__button_compose_message").toLowerCase().toString(), _appSettings.getBoolSetting("app_dashboard__button_compose_message"));
        _appSettingsDashboard.put(("app_dashboard__button_goto_message").toLowerCase().toString(), _appSettings.getBoolSetting("app_dashboard__button_goto_message"));

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The conference number defaults to an empty string when no preference is stored.
        // onPageFinished uses it to decide whether to show the group-call button, and
        // startGroupConferenceCall dials it.
        conferenceCallNumber = prefs.getString("CHANNEL_PHONE_CONFERENCE", "");

        // Registering on the bus lets the @Subscribe handlers below receive refresh responses and
        // presence updates.
        BusProvider.getBus().register(this);

        // Announces on the bus that the main dashboard was opened.
        BusProvider.getBus().post(new StandByAppEvent("open_ui_dashboard", "Showing the main dashboard of the app"));
    }

    /**
     * Tears down the WebView and the bell loop. Detaching the client before destroy stops any
     * further onPageFinished callbacks from reaching the destroyed view.
     */
    public void onDestroy() {
        Log.w(TAG, "onDestroy");
        if (wv != null) {
            wv.stopLoading();
            wv.setWebViewClient(null);
            wv.destroy();
        }
        // The bell runnable reposts itself every 3000 ms, so it keeps running until it is removed
        // from its handler here.
        if (bellHandler != null) {
            bellHandler.removeCallbacks(bellRunnable);
        }
        super.onDestroy();
    }

    public void onRefreshDone() {
    }

    public Handler getRefreshHandler() {
        return null;
    }

    /**
     * Stores the service first and only then starts loading, because every loader thread reads
     * standByService.
     */
    protected void onStandByServiceReady(StandByService service) {

        Log.w(TAG, "[DashboardWebviewFragment] onStandByServiceReady");

        standByService = service;

        this.loadActivitySpecificData();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view;
        // Reading this field unboxes it. Any other value than true takes the WebView branch.
        if (_bhvTelefoonDashboard) {
            view = inflater.inflate(R.layout.dashboard_bhv_telefoon, null);
            LinearLayout buttons_layout = view.findViewById(R.id.bhv_telefoon_number_list);
            try {
                // The setting is expected to be a JSON array of objects that each have "location"
                // and "phone". For example, [{"location":"Hal A","phone":"0123"}] yields one
                // button labelled "Alarm: Hal A" that calls 0123. A parse error or a missing key
                // ends the loop, and buttons added before the error stay in the list.
                String dashboardNumbers = _appSettings.getStringSetting("emergency_numbers");
                JSONArray dashboardNumbersJson = new JSONArray(dashboardNumbers);
                for(int i = 0; i < dashboardNumbersJson.length(); i++) {
                    JSONObject dashboardNumber = dashboardNumbersJson.optJSONObject(i);
                    String location = dashboardNumber.getString("location");
                    String number = dashboardNumber.getString("phone");
                    // Inflating against buttons_layout without attaching gives the row the
                    // parent's layout params. The row is then attached explicitly by addView at
                    // the end of each iteration.
                    View buttonView = getLayoutInflater().inflate(R.layout.bhv_telefoon_buttons_layout, buttons_layout, false);
                    Button button = buttonView.findViewById(R.id.alarm_button);
                    button.setText("Alarm: " + location);
                    TextView textView = buttonView.findViewById(R.id.alarm_button_telephone_number);
                    textView.setText("Telefoonnummer: " + number);
                    // Each listener captures its own iteration's number. ACTION_CALL places the
                    // call directly instead of opening the dialer.
                    button.setOnClickListener(click -> {
                        Intent dial = new Intent(Intent.ACTION_CALL);
                        dial.setData(Uri.parse("tel:" + number));
                        startActivity(dial);
                    });
                    buttons_layout.addView(buttonView);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            view = inflater.inflate(R.layout.dashboard_web_fragment, null);

            swipeLayout = view.findViewById(R.id.swipe_container);
            swipeLayout.setOnRefreshListener(this);
            // The refresh spinner shows until onPageFinished turns it off.
            swipeLayout.setRefreshing(true);

            wv = view.findViewById(R.id.wv);
            // Clearing the cache together with LOAD_NO_CACHE below makes every load read the page
            // fresh.
            wv.clearCache(true);
            activeIncidentTopLayout = view.findViewById(R.id.active_incident_overview_top_label_layout);

            WebSettings ws = wv.getSettings();

            // JavaScript must be on both for the javascript: URLs this fragment sends and for the
            // "Android" bridge object.
            ws.setJavaScriptEnabled(true);
            ws.setAppCacheEnabled(false);
            ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
            ws.setDatabaseEnabled(true);
            ws.setDomStorageEnabled(true);
            ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            ws.setSupportZoom(false);
            wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

            wv.setWebViewClient(new WebViewClient() {

                // Every navigation is loaded in this same WebView, and returning true stops the
                // system from opening the link elsewhere.
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }

                // Runs after every load, including each reload started by refreshDashboard. The
                // steps run in order: language, tile labels, toggles, profile photo, group-call
                // button, then the replay of cached presence data.
                public void onPageFinished(WebView view, String url) {

                    //Handle the null pointer
                    if(wv == null)
                        return;

                    //Set Dutch or English
                    String language = Locale.getDefault().getDisplayLanguage();

                    // getDisplayLanguage names the language in the default locale itself, so a
                    // Dutch default locale yields "Nederlands" and calls insertText(true). Any
                    // other locale calls insertText(false).
                    if ((language).equals("Nederlands"))
                        wv.loadUrl("javascript:insertText(true)");
                    else
                        wv.loadUrl("javascript:insertText(false)");

                    //Set tile labels
                    wv.loadUrl("javascript:setLabelOnTiles()");

                    // Ends the spinner that was started in onCreateView or by a swipe.
                    swipeLayout.setRefreshing(false);

                    // Setting the flag before the replay below is required, because the send
                    // methods return early while it is false.
                    webviewFinishedLoading = true;

                    try {
                        // Produces an object literal such as
                        // {"app_dashboard__button_start_alarm":true,...}, which the page receives
                        // as the argument to setToggles. If serialization fails, setToggles is not
                        // called.
                        String _appSettingsDashboardJson = JOM.getInstance().writeValueAsString(_appSettingsDashboard);
                        wv.loadUrl("javascript:setToggles(" + _appSettingsDashboardJson + ")");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The photo URL is requested at 200 by 200 for the logged-in user and is
                    // placed inside a single-quoted JavaScript string.
                    String profilePhotoUrl = RestApi.getInstance().getPhotoUrl(getStandByActivity().getLoggedInUserId(), "", 200, 200);
                    wv.loadUrl("javascript:setProfilePhoto('" + profilePhotoUrl + "')");

                    // The group-call button is enabled when the forced-VoIP preference is set;
                    // otherwise when VoIP calling is allowed; otherwise when group-call alarms are
                    // allowed and a conference number exists. For example, VoIP false, group call
                    // true and an empty number show no button.
                    if (prefs.getBoolean(getResources().getString(R.string.setting_force_enable_voip_key), false)) {
                        wv.loadUrl("javascript:enablePortoGroupCall()");
                    } else if (_appSettings.getBoolSetting("app_voip__can_call_voip") || _appSettings.getBoolSetting("page_alarms_create_type_group_call")) {
                        // Openplatform call, show button on dashboard
                        if (_appSettings.getBoolSetting("app_voip__can_call_voip")) {
                            wv.loadUrl("javascript:enablePortoGroupCall()");
                        } else {
                            if (conferenceCallNumber != null && !conferenceCallNumber.equals("")) {
                                // Porto group call, show button on dashboard
                                wv.loadUrl("javascript:enablePortoGroupCall()");
                            }
                        }
                    }

                    // Set presence and membersPresence data
                    if (presenceData != null) {
                        // Replays presence data that arrived while the page was still loading. The
                        // outer this is needed because this code is inside the anonymous client.
                        DashboardWebviewFragment.this.sendPresenceDataToWebView(presenceData);
                    }
                    if (membersPresenceData != null) {
                        DashboardWebviewFragment.this.sendMembersPresenceDataToWebView(membersPresenceData);
                    }
                }
            });

            // Captured once so the bridge methods can build intents without calling getActivity on
            // each use.
            final Context c = getActivity();

            // Methods marked @JavascriptInterface are callable from the page as Android.name().
            // They run on the WebView's bridge thread, not the UI thread, which is why each one
            // hands its UI work to runOnUiThread.
            wv.addJavascriptInterface(new Object() {

                @SuppressWarnings("unused")
                @JavascriptInterface
                public void gotoPresenceScreen() {
                    final BaseActivity ba = (BaseActivity) getActivity();
                    ba.runOnUiThread(new Runnable() {
                        public void run() {
                            // Finds the drawer position of the members-presence screen by its
                            // class's simple name and selects that entry.
                            int position = ba.getPositionByFragment(MembersPresenceFragment.class.getSimpleName());
                            ba.selectItem(position);
                        }
                    });
                }

                @SuppressWarnings("unused")
                @JavascriptInterface
                public void gotoInbox() {
                    final BaseActivity ba = (BaseActivity) getActivity();
                    ba.runOnUiThread(new Runnable() {
                        public void run() {
                            // Finds the drawer position of the messages screen by its class's
                            // simple name and selects that entry.
                            int position = ba.getPositionByFragment(MessagesFragment.class.getSimpleName());
                            ba.selectItem(position);
                        }
                    });
                }

                @SuppressWarnings("unused")
                @JavascriptInterface
                public void gotoMessageCompose() {
                    final BaseActivity ba = (BaseActivity) getActivity();
                    ba.runOnUiThread(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(c, MessageComposeActivity.class);
                            startActivity(intent);
                        }
                    });
                }

                @SuppressWarnings("unused")
                @JavascriptInterface
                public void gotoAlarmCompose() {
                    final BaseActivity ba = (BaseActivity) getActivity();
                    ba.runOnUiThread(new Runnable() {
                        public void run() {
                            Intent intent = new Intent(c, AlarmComposeActivity.class);
                            startActivity(intent);
                        }
                    });
                }

                @SuppressWarnings("unused")
                @JavascriptInterface
                public void triggerPresetAlarm() {
                    final BaseActivity ba = (BaseActivity) getActivity();
                    ba.runOnUiThread(new Runnable() {
                        public void run() {
                            // The redesigned_alarm_flow setting chooses between opening
                            // AlarmFlowActivity and showing the template dialog inside the main
                            // content frame.
                            if (_appSettings.getBoolSetting("redesigned_alarm_flow")) {
                                Intent intent = new Intent(ba, AlarmFlowActivity.class);
                                startActivity(intent);
                            } else {
                                // self is used because this inside the Runnable is the Runnable,
                                // not the fragment.
                                AlarmTemplatesDialog alarmsTempates = new AlarmTemplatesDialog(self.getContext());
                                alarmsTempates.onAlarmPresetsResponse(((MainActivity) getActivity()).getContentFrame());
                            }
                        }
                    });
                }

                @SuppressWarnings("unused")
                @JavascriptInterface
                public void gotoOwnProfile() {
                    ((BaseActivity) getActivity()).runOnUiThread(() -> {
                        Bundle bundle = new Bundle();
                        // The flag tells ProfileFragment to show the logged-in user's own profile.
                        bundle.putBoolean(ProfileFragment.IS_USERS_PROFILE, true);
                        Fragment profileFragment = new ProfileFragment();
                        profileFragment.setArguments(bundle);

                        ma.setFragment(profileFragment, getResources().getString(R.string.settings_screen_my_profile), ProfileFragment.class.getName(), true);
                    });
                }

                @SuppressWarnings("unused")
                @JavascriptInterface
                public void openPresenceSettings() {
                    // When manual presence is not disabled, the manual location picker always
                    // opens. Otherwise the outcome depends on the locally stored detection mode
                    // and the major detection type.
                    if (!_appSettings.getBoolSetting("app_dashboard__disable_manual_presence")) {
                        openManualLocationSelectionList(c);
                    } else {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        String presenceMajor = prefs.getString(getActivity().getResources().getString(R.string.setting_presence_detection_major_key), "");
                        // "#NONE#" is the fallback when no mode is stored. In that case the check
                        // below fails and the branch is chosen by presenceMajor alone.
                        String presenceDetectionMode = prefs.getString("presence_local_mode", "#NONE#");
                        if (presenceDetectionMode.equals(Settings.PRESENCE_MODES.MANUAL.toString())) {
                            openManualLocationSelectionList(c);
                        } else if (!presenceMajor.equalsIgnoreCase("geo") && !presenceMajor.equalsIgnoreCase("wifi")) {
                            getActivity().runOnUiThread(() -> Crouton.showText(ma, getResources().getString(R.string.dashboard_crouton_no_detection_refresh), de.keyboardsurfer.android.widget.crouton.Style.ALERT, ((MainActivity) getActivity()).getContentFrame()));
                        } else {
                            // For geo or wifi, a confirmation dialog asks first. Choosing yes
                            // triggers a new detection and then refreshes the dashboard; choosing
                            // no does nothing.
                            getActivity().runOnUiThread(() -> new AlertDialog.Builder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle(getResources().getString(R.string.dashboard_refresh_detection_dialog))
                                    .setNegativeButton(getActivity().getResources().getString(R.string.no), null)
                                    .setPositiveButton(getActivity().getResources().getString(R.string.yes), (dialog, which) -> {
                                        if (presenceMajor.equalsIgnoreCase("geo")) {
                                            // The geofence restart is posted only while the static
                                            // geofence service exists. Otherwise choosing yes
                                            // neither restarts anything nor refreshes.
                                            if (StandByService.presenceGeofenceService != null) {
                                                BusProvider.getBus().post(new RestartGeofenceServiceEvent("dashboard-presencesettings"));
                                                // The dialog listener already runs on the UI thread,
                                                // so runOnUiThread calls refreshDashboard right
                                                // away.
                                                getActivity().runOnUiThread(() -> refreshDashboard());
                                            }
                                        } else if (presenceMajor.equalsIgnoreCase("wifi")) {
                                            BusProvider.getBus().post(new RequestSSIDPresenceCheckEvent());
                                            getActivity().runOnUiThread(() -> refreshDashboard());
                                        }
                                    }).show());
                        }
                    }
                }

                // Opens the location picker and passes the current location name when a presence
                // response has supplied one.
                private void openManualLocationSelectionList(Context c) {
                    ((BaseActivity) getActivity()).runOnUiThread(new Runnable() {
                        public void run() {
                            Intent i = new Intent(c, PresenceLocationActivity.class);
                            if (currentPresenceLocation != null) {
                                i.putExtra("currentLocationName", currentPresenceLocation);
                            }
                            startActivity(i);
                        }
                    });
                }

                @SuppressWarnings("unused")
                @JavascriptInterface
                public void startGroupConferenceCall() {
                    final BaseActivity ba = (BaseActivity) getActivity();
                    // The number is read when the page makes the call, so it reflects the value
                    // loaded in onCreate.
                    final String portoGroupCallPhonenumber = conferenceCallNumber;
                    ba.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The forced-VoIP preference is read again on every tap, so a change
                            // takes effect without reloading the page.
                            boolean forceEnableVoip = prefs.getBoolean(getResources().getString(R.string.setting_force_enable_voip_key), false);
                            if (_appSettings.getBoolSetting("app_voip__can_call_voip") || forceEnableVoip) {
                                // With app_voip__show_channels_list set, the user picks a channel;
                                // otherwise VoipActivity opens the default room directly.
                                if (_appSettings.getBoolSetting("app_voip__show_channels_list")) {
                                    startActivity(new Intent(ma, VoipChannelsListActivity.class));
                                } else {
                                    Intent voipIntent = new Intent(ma, VoipActivity.class);
                                    // The room id comes from the user_domain_id preference, and
                                    // the room name comes from a fixed string resource.
                                    voipIntent.putExtra("roomId", PreferenceManager.getDefaultSharedPreferences(ma).getString("user_domain_id", "foobar"));
                                    voipIntent.putExtra("roomName", ma.getResources().getString(R.string.voip_default_channel_fixed_name));
                                    startActivity(voipIntent);
                                }
                            } else {
                                // The number is dialled only when phone permission is already
                                // granted. Otherwise permission is requested and the call is not
                                // placed on this tap.
                                if (CheckPermissions.checkPhonePermissions(ba)) {
                                    Intent dial = new Intent(Intent.ACTION_CALL);
                                    dial.setData(Uri.parse("tel:" + portoGroupCallPhonenumber));
                                    startActivity(dial);
                                } else {
                                    RequestPermissions.requestPhonePermission(ba);
                                }
                            }
                        }
                    });
                }
            }, "Android");

            try {
                Locale locale = getResources().getConfiguration().locale;
                String language = locale.getLanguage();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Loading the bundled asset starts the first onPageFinished callback, which fills the
            // page.
            wv.loadUrl("file:///android_asset/dashboard.html");
        }

        return view;
    }

    /**
     * Filled in onCreate from the CHANNEL_PHONE_CONFERENCE preference.
     */
    String conferenceCallNumber = null;

    /**
     * False until the first onPageFinished, and set back to false by refreshDashboard before each
     * reload, so data is never sent to a page that is only half loaded.
     */
    boolean webviewFinishedLoading = false;

    @Override
    public int getTitleId() {
        return R.string.navigation_dashboard;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only delegates. A grant does not re-run a call that was blocked earlier.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Asks the activity for the service. The callback leads to onStandByServiceReady, which starts
     * the background loads. Nothing happens while ma is null.
     */
    public void loadData() {
        // Gives the anonymous callback a reference to the fragment, since this inside the callback
        // is the callback object.
        final com.velrovia.standby_vanilla.fragments.drawermenu.DashboardWebviewFragment ref = this;

        if (ma != null) {
            ma.requestService(new onStandByServiceReady() {
                public void onStandByServiceReady(StandByService standByService) {
                    ref.onStandByServiceReady(standByService);
                }
            });
        }
    }

    private boolean needRefresh = false;

    public void onFragmentSelected() {
    }

    public void onFragmentDeselected() {
    }

    @Override
    public void onRefresh() {
        // A swipe triggers the same full refresh that a presence change does.
        refreshDashboard();
    }

    /**
     * Reloads the page and fetches all data again. Responses that arrive before the reload
     * finishes are stored but not sent; onPageFinished replays them afterwards.
     */
    private void refreshDashboard() {
        // Sends an analytics event recording the refresh.
        EasyTracker.getTracker(getContext()).sendEvent("App", "Refresh", "CurrentWeb", null);

        // Resets the activity's last-refresh time for this fragment.
        getStandByActivity().resetLastRefreshTime(this);
        if (wv != null) {
            webviewFinishedLoading = false;
            wv.reload();
        }
        loadData();
    }

    /**
     * Data is loaded on every resume, not only on first creation.
     */
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume");

        ((BaseActivity) getActivity()).setTitleByClass(this);

        loadData();
    }

    public void onPause() {
        super.onPause();

        Log.d(TAG, "onPause");
    }

    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.d(TAG, "onCreateOptionsMenu");

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The refresh item is consumed here by returning true, so it is not passed on to the
     * superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected");

        int id = item.getItemId();
        if (id == R.id.action_refresh) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts up to four independent threads: own presence, members' presence and, when active
     * incidents are enabled, alarm presets and the alarms overview. They run with no set order,
     * and the handlers below subscribe to each runnable's Response type. Because presets may
     * arrive after the overview, incident names can miss their template on a given pass.
     */
    public void loadActivitySpecificData() {

        new Thread(new Runnable() {
            public void run() {
                try {

                    // The timing is only used for the log line.
                    long timer = System.currentTimeMillis();
                    (new PresenceRefreshRunnable(standByService.getMobileAgent(),
                            new PresenceRefreshRunnable.Request(),
                            new PresenceRefreshRunnable.Response(),
                            standByService)).run();
                    long timerEnd = System.currentTimeMillis();
                    long timeTaken = timerEnd - timer;
                    Log.w(TAG, "Loading presence data took; " + timeTaken + " ms");

                } catch (Throwable e) {
                    e.printStackTrace();
                    ma.runOnUiThread(new Runnable() {
                        public void run() {
                            Crouton.showText(ma, "Could not execute: PresenceRefreshRunnable", de.keyboardsurfer.android.widget.crouton.Style.ALERT, ((MainActivity) getActivity()).getContentFrame());
                        }
                    });
                }
            }
        }).start();

        new Thread(new Runnable() {
            public void run() {
                try {

                    long timer = System.currentTimeMillis();
                    (new MembersPresenceRefreshRunnable(standByService.getMobileAgent(),
                            new MembersPresenceRefreshRunnable.Request(),
                            new MembersPresenceRefreshRunnable.Response(),
                            standByService)).run();
                    long timerEnd = System.currentTimeMillis();
                    long timeTaken = timerEnd - timer;
                    Log.w(TAG, "Loading presence data took; " + timeTaken + " ms");

                } catch (Throwable e) {
                    e.printStackTrace();
                    ma.runOnUiThread(new Runnable() {
                        public void run() {
                            Crouton.showText(ma, "Could not execute: MembersPresenceRefreshRunnable", de.keyboardsurfer.android.widget.crouton.Style.ALERT, ((MainActivity) getActivity()).getContentFrame());
                        }
                    });
                }
            }
        }).start();
        // The same setting is checked again in both handlers, so their responses are ignored when
        // the feature is off.
        if (_appSettings.getBoolSetting("app_dashboard__active_incidents")) {
            new Thread(() -> {
                try {
                    long timer = System.currentTimeMillis();
                    (new AlarmPresetsRefreshRunnable(standByService.getMobileAgent(),
                            new AlarmPresetsRefreshRunnable.Request(),
                            new AlarmPresetsRefreshRunnable.Response(),
                            standByService)).run();
                    long timerEnd = System.currentTimeMillis();
                    long timeTaken = timerEnd - timer;
                    Log.w(TAG, "Loading all templates took: " + timeTaken + " ms");
                } catch (Throwable e) {
                    e.printStackTrace();
                    ma.runOnUiThread(() -> Crouton.showText(ma, "Could not execute: AlarmPresetsRefreshRunnable", de.keyboardsurfer.android.widget.crouton.Style.ALERT, ((MainActivity) getActivity()).getContentFrame()));
                }
            }).start();

            new Thread(() -> {
                try {
                    long timer = System.currentTimeMillis();
                    (new AlarmsOverviewRefreshRunnable(standByService.getMobileAgent(),
                            new AlarmsOverviewRefreshRunnable.Request(),
                            new AlarmsOverviewRefreshRunnable.Response(),
                            standByService)).run();
                    long timerEnd = System.currentTimeMillis();
                    long timeTaken = timerEnd - timer;
                    Log.w(TAG, "Loading alarms overview data took: " + timeTaken + " ms");
                } catch (Throwable e) {
                    e.printStackTrace();
                    ma.runOnUiThread(() -> Crouton.showText(ma, "Could not execute: AlarmsOverviewRefreshRunnable", de.keyboardsurfer.android.widget.crouton.Style.ALERT, ((MainActivity) getActivity()).getContentFrame()));
                }
            }).start();
        }

        // Check if there was a failed geofence update event stored that we should retry now
        PresenceAppLogEvent failedGeofenceUpdateEvent = null;
        // A geo presence update that failed earlier is stored as JSON under this key, and an empty
        // string means nothing is stored.
        String failedGeofenceUpdateEventStr = prefs.getString("failed_geo_presence_update", "");
        if (failedGeofenceUpdateEventStr != null && !failedGeofenceUpdateEventStr.equals("")) {
            Log.w(TAG, "failedGeofenceUpdateEventStr: " + failedGeofenceUpdateEventStr);
            try {
                // Reads the JSON as an AppLogEvent and casts it. A stored event of another subtype
                // throws ClassCastException, which is caught and leaves the retry event null.
                failedGeofenceUpdateEvent = (PresenceAppLogEvent) JOM.getInstance().readValue(failedGeofenceUpdateEventStr, new TypeReference<AppLogEvent>() {
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Only events whose presence type is "geo" are retried.
        if (failedGeofenceUpdateEvent != null && failedGeofenceUpdateEvent.getPresenceType().equals("geo")) {
            // There is a stored presence update that failed earlier. Retry it now as a user action.
            Log.w(TAG, "Retrying failed geofence event: " + failedGeofenceUpdateEvent.getPresencePresence() + " / " + failedGeofenceUpdateEvent.getPresenceLocation());
            // The stored event is removed synchronously before the retry is posted, so it is
            // retried at most once even if the retry fails again.
            SharedPreferences.Editor edit = prefs.edit();
            edit.remove("failed_geo_presence_update");
            edit.commit();
            // Logs on the bus that a stored failed geo update is being sent again.
            BusProvider.getBus().post(new AppLogEvent().setCategory("Retry presence update").setText("The app dashboard was opened by the user and we still have a failed automatic geo presence update stored: Retry to send earlier failed update to backend right now."));
            // Set the presence, and make sure the user is warned when this update fails.
            BusProvider.getBus().post(new SetUserPresenceEvent().setTransitionType(SetUserPresenceEvent.TYPE.GEO).setPresence(failedGeofenceUpdateEvent.getPresencePresence()).setLocationName(failedGeofenceUpdateEvent.getPresenceLocation()).setDoWarnAboutFailedUpdate(true));
        }
    }

    @Subscribe
    public void onAlarmPresetsResponse(AlarmPresetsRefreshRunnable.Response event) {
        if (_appSettings.getBoolSetting("app_dashboard__active_incidents")) {
            if (event.getThrowable() == null) {
                try {
                    alarmTemplates = event.getResult();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                System.out.println(alarmTemplates);
            }
        }
    }

    @Subscribe
    public void onAlarmsOverviewRefreshResponse(AlarmsOverviewRefreshRunnable.Response event) {
        if (_appSettings.getBoolSetting("app_dashboard__active_incidents")) {
            openIncidents = 0;
            if (event.getThrowable() == null) {
                try {
                    // These defaults are passed to the banner when no incident matches, with
                    // receivers as an empty list.
                    AlarmConfiguration alarmConfiguration = new AlarmConfiguration();
                    List<String> receivers = new ArrayList<>();
                    List<Incident_row> incidents = event.getResult();
                    String incidentText = "";
                    String incidentId = "";
                    String incidentLocation = "";
                    String incidentPrio = "";
                    // Check if the sender or a receiver is the mobileAgent ID, if this is true, add openIncidents
                    if (incidents != null && incidents.size() != 0) {
                        // incidentId, text, location and priority are overwritten by each open
                        // incident that involves the user. They end up describing the last such
                        // incident in the list. They are only
                        // displayed when exactly one incident is counted.
                        for (Incident_row incident : incidents) {
                            // Only open incidents in which the user is sender or receiver are
                            // considered. isUsersIncident uses the same rule as the counting
                            // below.
                            if (incident.isOpen() && isUsersIncident(incident)) {
                                incidentId = incident.getID();
                                String text = incident.getText();
                                incidentLocation = incident.getLocation();
                                // The priority's string form is what the banner's switch compares
                                // against "1", "2" and "3".
                                incidentPrio = incident.getPriority().toString();
                                alarmConfiguration = incident.getAlarmConfiguration();
                                String templateId = alarmConfiguration.getBaseTemplateId();
                                receivers = alarmConfiguration.getReceivers();
                                String sender = alarmConfiguration.getSender();
                                // Empty text takes the name of the template whose id matches; with
                                // no templates loaded it becomes "Alarm". If templates exist but
                                // none match, incidentText keeps whatever an earlier match gave
                                // it.
                                if (text.equals("")) {
                                    if (!alarmTemplates.isEmpty()) {
                                        for (AlarmConfiguration tp : alarmTemplates.values()) {
                                            if (templateId != null && templateId.equals(tp.getId())) {
                                                incidentText = tp.getName();
                                                break;
                                            }
                                        }
                                    } else {
                                        incidentText = "Alarm";
                                    }
                                } else if (text.length() < 10 && !alarmTemplates.isEmpty()) {
                                    for (AlarmConfiguration tp : alarmTemplates.values()) {
                                        if (templateId != null && templateId.equals(tp.getId())) {
                                            incidentText = text + " - " + tp.getName();
                                            break;
                                        }
                                    }
                                } else {
                                    incidentText = text;
                                }
                                GetUserInfo getUserInfo = new GetUserInfo(ma);
                                String mobileAgent = "";
                                // If the stored user id is empty, mobileAgent stays empty too.
                                if (!getUserInfo.getId().equals("")) {
                                    mobileAgent = getUserInfo.getId();
                                }

                                // A sender match adds 1. Otherwise 1 is added for each receiver
                                // entry equal to the user, so a list that names the user twice
                                // adds 2.
                                if (sender != null && sender.equals(mobileAgent)) {
                                    openIncidents++;
                                } else {
                                    for (String receiver : receivers) {
                                        if (receiver.equals(mobileAgent)) {
                                            openIncidents++;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Receives the last matching incident's fields and the running count. With no
                    // match, it gets a count of 0 and the default values.
                    showActiveIncidentLayout(openIncidents, incidentId, incidentText, incidentLocation, incidentPrio, receivers);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Besides printing the trace, the exception is reported to Crashlytics.
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
            }
        }
    }

    /**
     * True when the logged-in user is the incident's sender or is listed among its receivers.
     */
    private boolean isUsersIncident(Incident_row incident) {
        AlarmConfiguration configuration = incident.getAlarmConfiguration();
        String mobileAgent = new GetUserInfo(ma).getId();
        if (configuration.getSender() != null && configuration.getSender().equals(mobileAgent)) {
            return true;
        }
        return configuration.getReceivers().contains(mobileAgent);
    }

    /**
     * A count of 0 hides the banner. A count of 1 shows that incident's priority colours, name and
     * location, and a tap opens its details. Any higher count shows the number with a generic
     * text, and a tap opens the alarm list.
     */
    private void showActiveIncidentLayout(int openIncidents, String incidentId, String incidentText, String incidentLocation, String incidentPrio, List<String> receivers) {
        if (openIncidents == 0) {
            activeIncidentTopLayout.setVisibility(View.GONE);
        } else {
            ImageView activeIncidentBellIcon = activeIncidentTopLayout.findViewById(R.id.dashboard_active_incident_locations_item_icon);
            ImageView activeIncidentArrow = activeIncidentTopLayout.findViewById(R.id.dashboard_active_incident_arrow);
            TextView activeIncidentCount = activeIncidentTopLayout.findViewById(R.id.dashboard_active_incident_count);
            FrameLayout activeIncidentPrioFrame = activeIncidentTopLayout.findViewById(R.id.dashboard_active_incident_prio_frame);
            TextView activeIncidentPrio = activeIncidentTopLayout.findViewById(R.id.dashboard_active_incident_prio_text);
            CardView activeIncidentTugBar = activeIncidentTopLayout.findViewById(R.id.dashboard_active_incident_locations_item_layout);
            TextView activeIncidentName = activeIncidentTopLayout.findViewById(R.id.dashboard_active_incident_incident_item_name);
            TextView activeIncidentLocation = activeIncidentTopLayout.findViewById(R.id.dashboard_active_incident_location_item_name);
            // The bell loop is restarted on every non-zero update, and iconAnimation cancels the
            // previous loop first.
            iconAnimation(activeIncidentBellIcon);
            if (openIncidents == 1) {
                activeIncidentTopLayout.setVisibility(View.VISIBLE);
                activeIncidentCount.setVisibility(View.GONE);
                activeIncidentPrioFrame.setVisibility(View.VISIBLE);
                activeIncidentPrio.setText("PRIO " + incidentPrio);

                // Only priorities 1, 2 and 3 set colours. Any other value leaves the colours set
                // by the layout or by an earlier call.
                switch (incidentPrio) {
                    case "1":
                        activeIncidentTugBar.setCardBackgroundColor(getResources().getColor(R.color.fire_red));
                        activeIncidentPrio.setBackgroundColor(getResources().getColor(R.color.fire_red));
                        activeIncidentName.setTextColor(getResources().getColor(R.color.background_pale_white));
                        activeIncidentLocation.setTextColor(getResources().getColor(R.color.background_pale_white));
                        activeIncidentPrio.setTextColor(getResources().getColor(R.color.background_pale_white));
                        activeIncidentArrow.setColorFilter(getResources().getColor(R.color.background_pale_white));
                        break;
                    case "2":
                        activeIncidentTugBar.setCardBackgroundColor(getResources().getColor(R.color.prio_2));
                        activeIncidentPrio.setBackgroundColor(getResources().getColor(R.color.prio_2));
                        activeIncidentName.setTextColor(getResources().getColor(R.color.background_pale_white));
                        activeIncidentLocation.setTextColor(getResources().getColor(R.color.background_pale_white));
                        activeIncidentPrio.setTextColor(getResources().getColor(R.color.background_pale_white));
                        activeIncidentArrow.setColorFilter(getResources().getColor(R.color.background_pale_white));
                        break;
                    case "3":
                        activeIncidentTugBar.setCardBackgroundColor(getResources().getColor(R.color.yellow_darker));
                        activeIncidentPrio.setBackgroundColor(getResources().getColor(R.color.yellow_darker));
                        activeIncidentName.setTextColor(getResources().getColor(R.color.base_list_item_text_accent));
                        activeIncidentLocation.setTextColor(getResources().getColor(R.color.base_list_item_text_accent));
                        activeIncidentPrio.setTextColor(getResources().getColor(R.color.base_list_item_text_accent));
                        activeIncidentArrow.setColorFilter(getResources().getColor(R.color.base_list_item_text_accent));
                        // Priority 3 uses dark text on yellow, so the text shadows are cleared.
                        activeIncidentName.setShadowLayer(0f, 0f, 0f, 0);
                        activeIncidentLocation.setShadowLayer(0f, 0f, 0f, 0);
                        activeIncidentPrio.setShadowLayer(0f, 0f, 0f, 0);
                        break;
                }

                // An empty name falls back to "Alarm".
                if (!incidentText.equals("")) {
                    activeIncidentName.setText(incidentText);
                } else {
                    activeIncidentName.setText("Alarm");
                }

                // The location line is hidden when it is null or empty.
                if (incidentLocation == null || incidentLocation.equals("")) {
                    activeIncidentLocation.setVisibility(View.GONE);
                } else {
                    activeIncidentLocation.setVisibility(View.VISIBLE);
                    activeIncidentLocation.setText(incidentLocation);
                }
                // The incident id captured here is passed to AlarmDetailsActivity as
                // "incident_id".
                activeIncidentTopLayout.setOnClickListener(view -> {
                    Bundle bundle = new Bundle();
                    bundle.putString("incident_id", incidentId);
                    Intent intent = new Intent(ma, AlarmDetailsActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                });
            } else {
                // With several incidents, the banner always uses the priority-1 red, and the
                // priority box and location line are hidden.
                activeIncidentTugBar.setCardBackgroundColor(getResources().getColor(R.color.fire_red));
                activeIncidentName.setTextColor(getResources().getColor(R.color.background_pale_white));
                activeIncidentLocation.setTextColor(getResources().getColor(R.color.background_pale_white));
                activeIncidentArrow.setColorFilter(getResources().getColor(R.color.background_pale_white));
                activeIncidentTopLayout.setVisibility(View.VISIBLE);
                activeIncidentCount.setVisibility(View.VISIBLE);
                activeIncidentCount.setText(String.valueOf(openIncidents));
                activeIncidentPrioFrame.setVisibility(View.GONE);
                activeIncidentName.setText(getResources().getText(R.string.dashboard_multiple_active_incidents_text));
                activeIncidentLocation.setVisibility(View.GONE);
                // Tapping the banner opens the full alarm list in the main activity instead of a
                // single incident.
                activeIncidentTopLayout.setOnClickListener(view -> {
                    AlarmFragment fragment = new AlarmFragment();
                    ma.setFragment(fragment, ma.getResources().getString(R.string.navigation_alarm), AlarmFragment.class.getName(), true);
                });
            }
        }
    }

    /**
     * Kept in fields so the next iconAnimation call and onDestroy can cancel the running loop.
     */
    private Handler bellHandler;
    private Runnable bellRunnable;

    /**
     * Cancels any earlier loop, then schedules the bell animation every 3000 ms; the first swing
     * also comes 3000 ms after this call. A new Handler without a looper argument uses the calling
     * thread's looper.
     */
    private void iconAnimation(ImageView activeIncidentBellIcon) {
        activeIncidentBellIcon.clearAnimation();
        if (bellHandler != null) {
            bellHandler.removeCallbacks(bellRunnable);
        }
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                activeIncidentBellIcon.startAnimation(AnimationUtils.loadAnimation(ma, R.anim.dashboard_active_incident_animation));
                // Reposting itself keeps the loop running until removeCallbacks is called on this
                // handler.
                handler.postDelayed(this, 3000);
            }
        };
        bellHandler = handler;
        bellRunnable = runnable;
        handler.postDelayed(runnable, 3000);
    }

    /**
     * The last own-presence result, kept so onPageFinished can replay it after a load or reload.
     */
    HashMap<String, Object> presenceData = null;
    /**
     * The last known location name, passed to the manual location picker as "currentLocationName".
     */
    String currentPresenceLocation = null;

    @Subscribe
    public void onOwnPresenceUpdateSendToBackend(PresenceAutoLocationSetRunnable.Response presenceAutoLocationSetResponse) {
        Log.w(TAG, "onOwnPresenceUpdateSendToBackend received an incoming PresenceAutoLocationSetRunnable (user presence changed)");
        refreshDashboard();
    }

    @Subscribe
    public void onPresenceRefreshRunnableResponse(PresenceRefreshRunnable.Response presenceRefreshRunnableResponse) {
        // The result is stored even when it is null, and it is sent right away if the page is
        // ready.
        presenceData = presenceRefreshRunnableResponse.getResult();
        sendPresenceDataToWebView(presenceData);
        // The location is updated only when the result has a non-null "location" value; otherwise
        // the earlier name is kept.
        if (presenceData != null && presenceData.containsKey("location") && presenceData.get("location") != null) {
            currentPresenceLocation = presenceData.get("location").toString();
        }
    }

    List<HashMap<String, Object>> membersPresenceData = null;

    @Subscribe
    public void onMembersPresenceRefreshRunnableResponse(MembersPresenceRefreshRunnable.Response membersPresenceData_Event) {
        // Stored for replay by onPageFinished, and sent right away if the page is ready.
        membersPresenceData = membersPresenceData_Event.getResult();
        sendMembersPresenceDataToWebView(membersPresenceData);
    }

    /**
     * Does nothing until the page has loaded. The map is serialized to JSON and passed as a
     * literal argument. If serialization fails, the empty string yields
     * "javascript:setPresenceData()", a call with no argument.
     */
    public void sendPresenceDataToWebView(HashMap<String, Object> presenceData) {
        if (!webviewFinishedLoading)
            return;

        String presenceDataJson = "";
        try {
            presenceDataJson = JOM.getInstance().writeValueAsString(presenceData);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }

        wv.loadUrl("javascript:setPresenceData(" + presenceDataJson + ")");
    }

    /**
     * Works the same way as sendPresenceDataToWebView, but for the member list; a null list is
     * serialized to null, giving setMembersPresenceData(null).
     */
    public void sendMembersPresenceDataToWebView(List<HashMap<String, Object>> membersPresenceData) {
        if (!webviewFinishedLoading)
            return;

        String presenceDataJson = "";
        try {
            presenceDataJson = JOM.getInstance().writeValueAsString(membersPresenceData);
        } catch (JsonProcessingException e1) {
            e1.printStackTrace();
        }

        wv.loadUrl("javascript:setMembersPresenceData(" + presenceDataJson + ")");
    }
}
