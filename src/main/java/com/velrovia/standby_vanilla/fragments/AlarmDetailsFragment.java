/*
 * Shows one incident's details in a tab page and lets the current user answer it. onResume calls
 * loadData, which asks the host activity for the StandByService; once the service arrives, a
 * worker thread runs an AlarmsDetailsRefreshRunnable for the incident id taken from the arguments.
 * The Otto subscriber onAlarmsDetailsResponce takes that runnable's Response type and fills the
 * views bound in onCreateView: receivers, status, time, location, priority, sender and avatar,
 * plus optional accept/reject, group-call, audio and More info controls. The handler stores
 * audioData and roomId in fields that click listeners read later, so those listeners act on the
 * latest response. Pull-to-refresh, the refresh menu item and an accept or reject click all reload
 * through onRefresh.
 */
package com.velrovia.standby_vanilla.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.app.AlarmDetailsActivity;
import com.velrovia.standby_vanilla.app.BaseActivity;
import com.velrovia.standby_vanilla.app.FullScreenImage;
import com.velrovia.standby_vanilla.app.VoipActivity;
import com.velrovia.standby_vanilla.backend_entities.incident.IncidentResponder;
import com.velrovia.standby_vanilla.backend_entities.incident.Incident_row;
import com.velrovia.standby_vanilla.callbacks.onStandByServiceReady;
import com.velrovia.standby_vanilla.events.IncidentResponseEvent;
import com.velrovia.standby_vanilla.events.logevents.AlarmingAppLogEvent;
import com.velrovia.standby_vanilla.model.AdditionalAlarmDataItem;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.runnables.AlarmsDetailsRefreshRunnable;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.AvatarImageView;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.CheckPermissions;
import com.velrovia.standby_vanilla.util.EasyTracker;
import com.velrovia.standby_vanilla.util.FindUserNameFromUserID;
import com.velrovia.standby_vanilla.util.GetUserInfo;
import com.velrovia.standby_vanilla.util.RequestPermissions;
import com.velrovia.standby_vanilla.views.PriorityTextView;
import com.github.chrisbanes.photoview.PhotoViewAttacher;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.BubbleTabFragment;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fragment must be hosted by an AlarmDetailsActivity, because onCreate casts getActivity() to
 * it. It also acts as its own pull-to-refresh listener.
 */
public class AlarmDetailsFragment extends BubbleTabFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * The canonical class name serves as the log tag and also as the analytics screen name in
     * onFragmentSelected.
     */
    private static final String TAG = AlarmDetailsFragment.class.getCanonicalName();

    /**
     * Lets anonymous inner classes and lambdas call back into the fragment without writing
     * AlarmDetailsFragment.this.
     */
    private final AlarmDetailsFragment self = this;
    /**
     * Read from the "incidentId" argument in onCreate. It stays null if the fragment has no
     * arguments, and it feeds both the refresh request and the accept/reject events.
     */
    private String _incidentId;
    private TextView _textTime;
    private TextView _textLocation;
    private ImageView _imagePlayRecording;
    private ImageView _imageAlarm;
    /**
     * Set from the response's "audio" feed entry and read by startPlaying. This class only assigns
     * it and never clears it.
     */
    private AdditionalAlarmDataItem audioData;
    private TextView _textMessage;
    private TextView _textSender;
    private TextView _textReceivers;
    private LinearLayout _incomingAlarmInteractLayout;
    private Button _incomingAlarmAcceptButton;
    private Button _incomingAlarmRejectButton;
    /**
     * These three defaults are replaced in onCreate by the values from AppSettings.
     */
    private Boolean _showAvatars = false;
    private Boolean _showAvail = true;
    private String _shape = "circle";
    /**
     * Holds at most one player. startPlaying releases any previous player before creating a new
     * one, and onPause releases it and sets the field to null.
     */
    private MediaPlayer mediaPlayer;
    private PriorityTextView _viewPriority;
    private AlarmDetailsActivity alarmActivity = null;
    /**
     * Null until the requestService callback delivers the service. The worker thread in
     * loadActivitySpecificData dereferences it.
     */
    private StandByService standByService = null;
    private AppSettings _appSettings;
    /**
     * Replaced by the room id parsed from a "conference_call_voip: " metadata entry. The join
     * button's listener reads it at click time.
     */
    private String roomId = "user_domain_id";
    private Button _joinGroupcallBtn;
    private Button _moreInfoBtn;
    private TextView _textTitle;
    private AvatarImageView _avatar;
    private SwipeRefreshLayout swipeLayout;
    PhotoViewAttacher mAttacher;
    ImageView mImageView;

    private boolean needRefresh = false;

    /**
     * Create a new instance of AlarmDetailsFragment
     */
    public static AlarmDetailsFragment newInstance(int someInt, String someTitle, String incidentId) {
        AlarmDetailsFragment fragment = new AlarmDetailsFragment();
        // Only "incidentId" is read back, in onCreate. "someInt" and "someTitle" are stored in the
        // arguments but never read in this class.
        Bundle args = new Bundle();
        args.putInt("someInt", someInt);
        args.putString("someTitle", someTitle);
        args.putString("incidentId", incidentId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        // Passing false means the fragment does not ask for its own options menu items.
        setHasOptionsMenu(false);

        if (getArguments() != null) {
            _incidentId = getArguments().getString("incidentId");
        }

        // The cast throws ClassCastException for any other host. AppSettings is reached through
        // the host's application object.
        alarmActivity = (AlarmDetailsActivity) getActivity();
        _appSettings = (((AlarmDetailsActivity) getActivity()).getStandByApplication()).getAppSettings();

        // The setting can only switch avatars on here, because the field starts false and is never
        // set back to false.
        if (_appSettings.getBoolSetting("profilePhotosShow")) {
            _showAvatars = true;
        }

        Log.w(TAG, "Show avatars (settings value): " + _showAvatars);
        // Both the shape and the availability flag take whatever AppSettings returns, replacing
        // the "circle" and true defaults.
        _shape = _appSettings.getStringSetting("profilePhotosShowShape");
        Log.w(TAG, "Avatars shape (settings value): " + _shape);
        _showAvail = _appSettings.getBoolSetting("profilePhotosShowAvailability");
        Log.w(TAG, "Avatars show avail (settings value): " + _showAvail);

    }

    /**
     * Reached through the requestService callback set up in loadData. It stores the service first
     * because the load that follows needs its mobile agent.
     */
    protected void onStandByServiceReady(StandByService standByService) {

        Log.w(TAG, "[AlarmDetailsFragment] onStandByServiceReady");

        self.standByService = standByService;

        this.loadActivitySpecificData();
    }

    /**
     * The request runs on a new thread because r.run() executes the runnable synchronously and
     * would otherwise block the UI thread.
     */
    public void loadActivitySpecificData() {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long startTime = System.currentTimeMillis();
                    long loadTime = 0;
                    System.out.println(" test : getStandByActivity()");

                    AlarmsDetailsRefreshRunnable.Request request = new AlarmsDetailsRefreshRunnable.Request(_incidentId);
                    AlarmsDetailsRefreshRunnable.Response response = new AlarmsDetailsRefreshRunnable.Response();
                    Runnable r = new AlarmsDetailsRefreshRunnable(standByService.getMobileAgent(), request, response, standByService);
                    // run() executes here on the worker thread, so loadTime measures the whole
                    // request from start to finish.
                    r.run();

                    loadTime = System.currentTimeMillis() - startTime;
                    Log.w(TAG, "Full loading took; " + loadTime + " ms");

                    // On success only the empty processActivitySpecificData hook is posted to the
                    // UI thread. The views are filled by onAlarmsDetailsResponce, which also stops
                    // the spinner.
                    alarmActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This method runs in the same thread as the UI.
                            self.processActivitySpecificData();
                        }
                    });

                } catch (Throwable e) {
                    e.printStackTrace();
                    // Catching Throwable also covers a null standByService or agent. The alert and
                    // the spinner stop must be posted to the UI thread because views cannot be
                    // touched from this worker thread.
                    alarmActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Crouton.showText(alarmActivity, "Could not execute: getCurrentTabData", Style.ALERT);
                            swipeLayout.setRefreshing(false);
                        }
                    });
                }
            }
        });
        t.start();
    }

    /**
     * An empty hook, run on the UI thread after every successful load.
     */
    public void processActivitySpecificData() {
    }

    @Override
    public Handler getRefreshHandler() {
        // Returning null means no refresh Handler is supplied to the base tab fragment.
        return null;
    }

    /**
     * @return the resource ID for the title
     */
    @Override
    public int getTitleId() {
        return R.string.alarm_details_page;
    }

    /**
     * A no-op. This fragment's reloads go through onRefresh and loadData instead.
     */
    public void refresh(boolean recreate) {
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        ((BaseActivity) getActivity()).setTitleByClass(this);

        // The incident is reloaded on every resume, so returning to the screen shows the current
        // state.
        this.loadData();
    }


    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        // Any existing player is released, whether or not it is playing.
        if (mediaPlayer != null) {
            // Setting the field to null after release keeps startPlaying and the next onPause from
            // touching a player that has already been released.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Here onFragmentDeselected only logs.
        onFragmentDeselected();
    }

    @Override
    public void onFragmentDeselected() {
        Log.d(TAG, "onFragmentDeselected");
    }

    @Override
    public void onFragmentSelected() {
        String screenName = TAG;
        Log.d(TAG, "onFragmentSelected");

        // This is needed for Analytics
        EasyTracker easyTracker = EasyTracker.getTracker(getContext());
        easyTracker.sendView(screenName);
        Log.w(TAG, "[Analytics] Send view: " + screenName);
    }

    public void loadData() {
        // alarmActivity is set in onCreate, so a call made before that does nothing. Otherwise the
        // work continues asynchronously in the service-ready callback.
        if (alarmActivity != null) {
            alarmActivity.requestService(new onStandByServiceReady() {
                @Override
                public void onStandByServiceReady(StandByService standByService) {
                    self.onStandByServiceReady(standByService);
                }
            });
        }
    }

    public void onRefreshDone() {
        Log.d(TAG, "onRefreshDone()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.alarms_details_fragment, null);

        _textTime = view.findViewById(R.id.textTime);
        _textLocation = view.findViewById(R.id.textLocation);

        _textMessage = view.findViewById(R.id.textMessage);
        _textSender = view.findViewById(R.id.textSender);
        _textReceivers = view.findViewById(R.id.text_receivers);
        _avatar = view.findViewById(R.id.avatar_sender);

        _textTitle = view.findViewById(R.id.textStatus);

        _imageAlarm = view.findViewById(R.id.alarm_bell);
        _imagePlayRecording = view.findViewById(R.id.alarm_details_play_recording);
        _viewPriority = view.findViewById(R.id.alarm_list_item_prio);


        _moreInfoBtn = view.findViewById(R.id.alarm_more_info);
        _joinGroupcallBtn = view.findViewById(R.id.alarm_open_groupcall_btn);
        /*
         *  Incoming alarm accept reject buttons
         */
        _incomingAlarmInteractLayout = view.findViewById(R.id.receivers_accept_reject_alarm);
        _incomingAlarmAcceptButton = view.findViewById(R.id.receivers_alert_item_btn_accept);
        _incomingAlarmRejectButton = view.findViewById(R.id.receivers_alert_item_btn_reject);

        // The button labels come from string resources rather than from the layout.
        _incomingAlarmAcceptButton.setText(getResources().getString(R.string.accept));
        _incomingAlarmRejectButton.setText(getResources().getString(R.string.reject));

        // Attached once per created view. The listeners read _incidentId when they are clicked.
        activeIncidentButtonsClickListener();

        swipeLayout = view.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        // These four colours are used by the refresh spinner's animation.
        swipeLayout.setColorScheme(R.color.group_state_shortage,
                R.color.group_state_exact,
                R.color.group_state_surplus,
                R.color.group_state_no_wish);

        return view;
    }

    private void activeIncidentButtonsClickListener() {
        // Accept posts a true response and reject posts a false one, both for the current incident
        // id.
        _incomingAlarmAcceptButton.setOnClickListener(view -> {
            sendIncidentResponse(_incidentId, true);
        });
        _incomingAlarmRejectButton.setOnClickListener(view -> {
            sendIncidentResponse(_incidentId, false);
        });
    }

    private void sendIncidentResponse(String incidentId, boolean response) {
        // Two bus events are posted: the response itself, and a log event whose text reads "User
        // accepted the incoming alarm" or "User rejected the incoming alarm".
        BusProvider.getBus().post(new IncidentResponseEvent(incidentId, response));
        BusProvider.getBus().post(
                new AlarmingAppLogEvent()
                        .setAlarmId(incidentId)
                        .setText("User " +
                                (response ? "accepted" : "rejected")
                                + " the incoming alarm"));
        // The buttons are hidden straight away and the spinner is shown. The reload happens 2000
        // ms later through onRefresh, so the updated responder state appears once the answer has
        // been sent. The Handler is bound to the clicking (main) thread's looper.
        _incomingAlarmInteractLayout.setVisibility(View.GONE);
        swipeLayout.setRefreshing(true);
        new Handler().postDelayed(this::onRefresh, 2000);
    }

    private void startPlaying() {
        // The old player is released here, and the field is reassigned on the next line, so only
        // one recording plays at a time. A second click restarts playback from the beginning.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        try {
            // audioData's value is parsed as a Uri. A value that cannot be opened makes
            // setDataSource throw IOException, which is handled below.
            mediaPlayer.setDataSource(getActivity(), Uri.parse(audioData.getValue()));
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepareAsync();
            // Playback starts once asynchronous preparation finishes. A Timer then fires after the
            // clip's length, for example 12000 ms for a 12-second clip, and switches the icon back
            // to play.
            mediaPlayer.setOnPreparedListener(mp -> {
                mp.start();
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        // The Timer runs on its own thread, so the icon change is posted to the
                        // view's UI thread.
                        _imagePlayRecording.post(() -> _imagePlayRecording.setImageResource(R.drawable.ic_media_play_24dp));
                    }
                }, mp.getDuration());
            });
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the icon is reset to play and the player is released and set to null,
            // leaving no half-set-up player behind.
            _imagePlayRecording.setImageResource(R.drawable.ic_media_play_24dp);
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void onRefresh() {
        EasyTracker easyTracker = EasyTracker.getTracker(getContext());
        easyTracker.sendEvent("App", "Refresh", "AlarmDetails", null);
        alarmActivity.resetLastRefreshTime(this);
        this.loadData();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);
    }

    @Subscribe
    public void onAlarmsDetailsResponce(AlarmsDetailsRefreshRunnable.Response response) {
        Log.d(TAG, "onAlarmsDetailsResponce");
        // doneRefresh runs before the error check, so it is called for failed responses too. A
        // response that carries a throwable updates no views.
        doneRefresh(response);

        if (response.getThrowable() == null) {
            Map map = response.getResultMap();
            Incident_row alarm = response.getResult();
            // An empty result returns here, before the final setRefreshing(false).
            if (alarm == null) {
                return;
            }

            Incident_row row = response.getResult();

            ArrayList<IncidentResponder> rt = response.getRespondersResult();

            String nameList = getResources().getString(R.string.alarm_compose_to) + " ";
            // Each non-null responder appends its display name followed by ", " to the prefix
            // string from the alarm_compose_to resource.
            for (IncidentResponder responder : rt) {
                if (responder != null) {
                    nameList += FindUserNameFromUserID.getUserNameFromUserID(responder.getID(), alarmActivity) + ", ";
                }

                // While the alarm is open, the accept/reject row becomes visible when the
                // signed-in user's non-empty id matches a responder whose confirmation is still
                // null. Other responders never hide it again. A closed alarm hides the row, but
                // only when the list has at least one responder.
                if (alarm.isOpen()) {
                    if (responder != null && responder.getConfirmed() == null) {
                        GetUserInfo i = new GetUserInfo(alarmActivity);
                        if (!i.getId().equals("")) {
                            if (i.getId().equals(responder.getID())) {
                                _incomingAlarmInteractLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else {
                    _incomingAlarmInteractLayout.setVisibility(View.GONE);
                }
            }
            // Text longer than 250 characters is cut at 250, and a trailing ", " may remain.
            // Shorter text loses its trailing separator, so "X, Y, " ends as "X, Y". With no
            // responders, the prefix ends in a space rather than ", " and stays unchanged.
            if (nameList.length() > 250) {
                nameList = nameList.substring(0, 250);
            } else if (nameList.endsWith(", ")) {
                nameList = nameList.substring(0, nameList.length() - 2);
            }
            _textReceivers.setText(nameList);


            // row and alarm are the same result object, since both come from getResult().
            int prio = row.getPriority();
            boolean isOpen = row.isOpen();
            long creationTime = row.getCreationTime();
            // The creation time is read as epoch milliseconds and formatted as day/month/year with
            // a 24-hour clock in the default time zone. For example, 0 becomes 01/01/1970 00:00:00
            // under UTC.
            DateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            Date creationDate = new java.util.Date(creationTime);
            String descrition = row.getText();
            String priority = Integer.toString(prio);
            String creator = row.getCreationSource();
            String location = row.getLocation();
            String strCreation = df.format(creationDate);
            // An open alarm shows a red bell and a red title. A closed alarm hides the bell,
            // clears its filter and shows a black title.
            if (isOpen) {
                int servColor = getResources().getColor(R.color.red);
                _imageAlarm.setVisibility(View.VISIBLE);
                _imageAlarm.setColorFilter(servColor);
                _textTitle.setTextColor(servColor);
                _textTitle.setVisibility(View.VISIBLE);


            } else {
                int servColor = getResources().getColor(R.color.black);
                _textTitle.setTextColor(servColor);
                _imageAlarm.setVisibility(View.GONE);
                _imageAlarm.setColorFilter(null);
                _textTitle.setVisibility(View.VISIBLE);

            }
            _viewPriority.setVisibility(View.VISIBLE);
            _viewPriority.setPriority(row.getPriority());
            _textTime.setText(strCreation);
            _textLocation.setText(location);
            _textSender.setText(FindUserNameFromUserID.getUserNameFromUserID(creator, alarmActivity));


            //audio and room data are extracted from the same response
            if (map.containsKey("feed")) {
                // Wrapping the feed in a list and taking it back out amounts to casting
                // map.get("feed") to a list of maps. Any other type throws ClassCastException, and
                // an element without a "type" key throws on equals.
                ArrayList list = new ArrayList();
                list.add(map.get("feed"));
                ArrayList<LinkedHashMap> seqlist = (ArrayList<LinkedHashMap>) list.get(0);
                for (LinkedHashMap element : seqlist) {

                    String typeKey = (String) element.get("type");
                    String valueKey = (String) element.get("value");
                    if (typeKey.equals("audio")) {
                        // When several audio entries are present, the last one wins.
                        audioData = new AdditionalAlarmDataItem(typeKey, valueKey);
                    }
                    // Voip call room data
                    if (typeKey.equals("metadata")) {
                        // "conference_call_voip: " is 22 characters long, so substring(22) keeps
                        // what follows it. For example, "conference_call_voip: abc" gives the room
                        // "abc".
                        if (valueKey.startsWith("conference_call_voip" + ": ")) {
                            roomId = valueKey.substring(22);
                            _joinGroupcallBtn.setVisibility(View.VISIBLE);
                            // Every matching entry sets a new listener, but the listener reads
                            // roomId when clicked, so it uses the room from the last matching
                            // entry.
                            _joinGroupcallBtn.setOnClickListener(view -> {
                                try {
                                    // When "app_voip__can_call_voip" is off, a click does nothing.
                                    // Any exception thrown by the click is printed and recorded to
                                    // Crashlytics instead of propagating.
                                    if (_appSettings.getBoolSetting("app_voip__can_call_voip")) {
                                        if (_appSettings.getBoolSetting("app_voip__show_channels_list")) {
                                            //check for audio permissions
                                            if (CheckPermissions.checkAudioPermissions(alarmActivity)) {
                                                //if permissions are already granted launch VoipActivity
                                                Intent intent = new Intent(alarmActivity, VoipActivity.class);
                                                intent.putExtra("roomId", roomId);
                                                alarmActivity.startActivity(intent);
                                            } else {
                                                //request for permissions
                                                RequestPermissions.requestAudioPermission(alarmActivity);
                                            }
                                        } else {
                                            Intent intent = new Intent(alarmActivity, VoipActivity.class);
                                            // In this branch the room id comes from the
                                            // "user_domain_id" preference, with "foobar" as its
                                            // default, and not from the feed.
                                            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(alarmActivity);
                                            String domainId = prefs.getString("user_domain_id", "foobar");
                                            intent.putExtra("roomId", domainId);
                                            startActivity(intent);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                }
                            });
                        }
                    }
                }
            }

            //only show playing button if there is an audio file
            if (audioData != null) {
                if (audioData.getValue() != null && !audioData.getValue().equals("")) {
                    // The last character of the value is checked, and a value ending in "/" keeps
                    // the play button hidden.
                    String s = audioData.getValue().substring(audioData.getValue().length() - 1);
                    // This is needed for the old alarm - with just an URL pointing to directory (followed by /)
                    if (!s.equals("/")) {
                        _imagePlayRecording.setVisibility(View.VISIBLE);
                        // A click shows the stop icon before playback starts. The icon returns to
                        // play when the clip's length has elapsed or when the data source fails.
                        _imagePlayRecording.setOnClickListener(view -> {
                            _imagePlayRecording.setImageResource(R.drawable.ic_media_stop_24dp);
                            startPlaying();
                        });
                    }
                }
            }

            /*
            Check the alarm text for the [protocol]/[image] or [link]/[url] tags.
            If a web link is found, remove it from the text and store it separately,
            so we can show the 'More info' button.
            */
            if (descrition != null) {
                // Tags are matched case-insensitively, and the [protocol]/[image] branch is
                // checked before [link]/[url].
                if (descrition.toLowerCase().contains("[protocol]") ||
                        descrition.toLowerCase().contains("[image]")) {

                    final ArrayList<String> links = new ArrayList();
                    Pattern urlPattern = Pattern.compile("\\(?\\b(http://|https://|www[.])[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]");
                    Matcher matcher = urlPattern.matcher(descrition);
                    while (matcher.find()) {
                        String url = matcher.group();
                        if (url.startsWith("(") && url.endsWith(")")) {
                            url = url.substring(1, url.length() - 1);
                        }
                        links.add(url);
                    }
                    if (links.size() > 0) {
                        // Every matched URL is removed from the displayed text, while the tag text
                        // itself stays. Only the first link is used by the button.
                        descrition = descrition.replaceAll("\\(?\\b(http://|https://|www[.])[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]", "");
                        _moreInfoBtn.setVisibility(View.VISIBLE);
                        _moreInfoBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                String url = links.get(0);
                                Log.w(TAG, "Load image from alarm text: " + url);
                                Intent intent = new Intent(getActivity(), FullScreenImage.class);
                                intent.putExtra(FullScreenImage.EXTRA_FULLSCREEN_IMAGE_URL, url);
                                getActivity().startActivity(intent);
                            }
                        });
                    } else {
                        Log.w(TAG, "Protocol tag given, but no image URL was found. Keep the 'More info' button hidden.");
                    }

                } else if (descrition.toLowerCase().contains("[link]") ||
                        descrition.toLowerCase().contains("[url]")) {

                    final ArrayList<String> links = new ArrayList();
                    Pattern urlPattern = Pattern.compile("\\(?\\b(http://|https://|www[.])[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]");
                    Matcher matcher = urlPattern.matcher(descrition);
                    while (matcher.find()) {
                        String url = matcher.group();
                        if (url.startsWith("(") && url.endsWith(")")) {
                            url = url.substring(1, url.length() - 1);
                        }
                        links.add(url);
                    }
                    if (links.size() > 0) {
                        // As in the image branch, every URL is removed from the text, and the
                        // button opens only the first one.
                        descrition = descrition.replaceAll("\\(?\\b(http://|https://|www[.])[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]", "");
                        _moreInfoBtn.setVisibility(View.VISIBLE);
                        _moreInfoBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                String url = links.get(0);
                                if (url.startsWith("www.")) {
                                    url = "http://" + url;
                                }
                                Log.w(TAG, "Load URL: " + url);

                                // Custom Tabs are used on API 16 and above, with the primary nav
                                // colour and no title. Older versions fall back to a plain
                                // ACTION_VIEW intent.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                                    builder.setToolbarColor(getResources().getColor(R.color.nav_color_primary));
                                    builder.setShowTitle(false);
                                    CustomTabsIntent customTabsIntent = builder.build();
                                    customTabsIntent.launchUrl(getActivity(), Uri.parse(url));
                                } else {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(url));
                                    getActivity().startActivity(intent);
                                }
                            }
                        });
                    } else {
                        Log.w(TAG, "Link tag given, but no URL was found. Keep the 'More info' button hidden.");
                    }
                } else {
                    Log.w(TAG, "No extra info. Keep the 'More info' button hidden.");
                }
            } else {
                Log.w(TAG, "No extra info. Keep the 'More info' button hidden.");
            }
            // An alarm without text is shown with an empty title and message
            if (descrition == null) {
                descrition = "";
            }
            // The title is cut to 250 characters, while the message view gets the full text with
            // the URLs removed.
            if (descrition.length() > 250) {
                _textTitle.setText(descrition.substring(0, 250));
            } else {
                _textTitle.setText(descrition);
            }
            Log.w(TAG, descrition);
            _textMessage.setText(descrition);

            _avatar.setDrawAvailabilityShape(_shape);
            final int dp = 50;
            Resources r = alarmActivity.getResources();
            // 50 dp is converted to pixels using the screen density, so a density of 2.0 gives 100
            // px. That size is used for both dimensions of the requested photo.
            int px = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, dp,
                    r.getDisplayMetrics());

            try {
                if (_showAvatars) {
                    // A creator that is null, empty or a single space gets the bundled default
                    // picture instead of a server photo URL.
                    if (creator == null || creator.equals("") || creator.equals(" ")) {
                        Picasso.with(alarmActivity).load(R.drawable.default_profile_picture).into(_avatar);
                    } else {
                        String alarmId = row.getID();
                        String profilePhotoUrl = RestApi.getInstance().getPhotoUrl(creator, alarmId, px, px);
                        Picasso.with(alarmActivity).load(profilePhotoUrl).into(_avatar);
                    }
                } else {
                    _avatar.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only responses without an error and with a non-null result reach this line.
            swipeLayout.setRefreshing(false);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // When notifyIfOffline returns true, the item is treated as handled and no refresh runs.
        if (getStandByActivity().notifyIfOffline())
            return true;

        if (item.getItemId() == R.id.action_refresh) {
            // After a refresh the call still falls through to super, whose result is returned.
            this.onRefresh();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public int getIconId() {
        // Returning 0 means this tab supplies no icon resource.
        return 0;
    }

}
