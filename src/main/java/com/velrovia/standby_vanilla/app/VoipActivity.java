/*
 * Runs a push-to-talk voice screen for one room. Once StandByService is handed over and audio
 * permission is granted, it builds the views, routes audio to the speaker and fetches a voice
 * access token on a background thread. When the token arrives, it registers for push invites and
 * connects a Twilio Voice call. The call listener drives the status label and, once connected,
 * opens a WebSocket derived from the REST endpoint. Holding the microphone, or the slider that
 * synthesizes touches, sends claim messages over that socket, and each room state pushed back
 * decides whether the call is muted, unmuted or greyed out against maxClaims. Without an open
 * socket, touches mute and unmute the call directly.
 */
package com.velrovia.standby_vanilla.app;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.adapters.VoipOnlineUsersAdapter;
import com.velrovia.standby_vanilla.events.logevents.VoipAppLogEvent;
import com.velrovia.standby_vanilla.model.UserVoip;
import com.velrovia.standby_vanilla.model.VoipChannelListItem;
import com.velrovia.standby_vanilla.notifications.Notifications;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.runnables.TwilioTokenRetrieveRunnable;
import com.velrovia.standby_vanilla.service.StandByService;
import com.velrovia.standby_vanilla.service.VoipBackgroundActiveCallService;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.AvatarImageView;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.CheckPermissions;
import com.velrovia.standby_vanilla.util.FindUserNameFromUserID;
import com.velrovia.standby_vanilla.util.NetworkUtils;
import com.velrovia.standby_vanilla.util.OpenWebSocketChannelsConnection;
import com.velrovia.standby_vanilla.util.RequestPermissions;
import com.gigamole.library.PulseView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ncorti.slidetoact.SlideToActView;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;
import com.twilio.voice.Call;
import com.twilio.voice.CallException;
import com.twilio.voice.ConnectOptions;
import com.twilio.voice.RegistrationException;
import com.twilio.voice.RegistrationListener;
import com.twilio.voice.Voice;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Call, socket and view state here is shared between the UI thread, the call listener and the
 * WebSocket client's callbacks. View fields stay null until setupUI runs, and setupUI only runs
 * after the service is ready and audio permission is granted.
 */
public class VoipActivity extends BaseActivity {

    private static final String TAG = "VoipActivity";

    // voip fields

    private String accessToken;
    String roomId;
    String roomName;

    /**
     * Taken from the latest accepted room message. It stays 0 until then, and with 0 canUnmute
     * always returns false.
     */
    private int maxClaims = 0;
    /**
     * Participant count of the latest data message. It is reset to 0 at the start of every data
     * message, before that message is validated.
     */
    private int participantsNumber = 0;
    /**
     * Audio mode recorded by setAudioFocus(true) and restored by setAudioFocus(false). It holds
     * MODE_INVALID until a call first connects.
     */
    private int savedAudioMode = AudioManager.MODE_INVALID;

    private AppSettings appSettings;
    private UserVoip userVoip;
    /**
     * Replaced wholesale on the WebSocket thread and read on the UI thread, so volatile makes each
     * new reference visible. This class does not change a list after assigning it here.
     */
    private volatile ArrayList<UserVoip> userList;

    /**
     * A single toast shared by the offline warning and the reconnect messages.
     * hasInternetConnection creates one only when this is null, and cancels and clears it when
     * back online.
     */
    private Toast toast;
    private AudioManager audioManager;
    /**
     * Set by doVoipCall as soon as connecting starts, so it is already non-null while ringing.
     * Only cancelVoipCall clears it.
     */
    private Call activeCall;
    /**
     * Created in connectWebSocket each time the call connects or reconnects; it is null until the
     * first call connects.
     */
    private WebSocketClient mWebSocketClient;
    /**
     * Connect parameters for Voice.connect. Only the room key is written, and it is overwritten on
     * every doVoipCall.
     */
    private HashMap<String, String> params = new HashMap<String, String>();
    private AvatarImageView usersImage;
    private TextView statusTextCall, usersNames, usersCount;
    private ImageView connectingIcon, whoIsSpeakingImage, onlineUsersListExpandIcon;
    private LinearLayout talkingUsersLayout, onlineUsersLayout;
    private RecyclerView onlineUsersRecyclerView;
    private PulseView pulseView;
    private SlideToActView slideToActView;
    /**
     * Built once at construction and reused for every Voice.connect.
     */
    private Call.Listener callListener = callListener();
    private RegistrationListener registrationListener  = registrationListener();
    /**
     * True between sending claim true and claim false over the socket. updateMicrophoneIcon reads
     * it to choose between unmuting and muting.
     */
    private boolean isPressed = false;
    /**
     * True while the room's claim limit is reached and the user is not pressing. Touches and
     * slides then only buzz.
     */
    private boolean isGrey = false;
    private boolean isUserListShowing = false;
    private SoundPool soundPool;
    /**
     * Sound id returned by SoundPool.load in setBuzzerSound and played by playSound.
     */
    private int denyBuzzer;

    /**
     * Alias for the activity that stays valid inside anonymous classes such as the WebSocket
     * client, where this names the inner object.
     */
    private final VoipActivity self = this;
    /**
     * Null until onStandByServiceReady. retrieveAccessToken dereferences it.
     */
    private StandByService standByService = null;

    /**
     * Resolves the room from the launching intent and asks for the service; the remaining setup
     * continues in onStandByServiceReady. Without extras, the room id falls back to the domain id
     * in default preferences and the name falls back to a fixed string resource.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_voip);

        appSettings = getStandByApplication().getAppSettings();

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            // Either extra may be absent. A missing roomName leads to the channel lookup below.
            roomId = extras.getString("roomId");
            roomName = extras.getString("roomName");
        } else {
            // set default room
            roomId = PreferenceManager
                    .getDefaultSharedPreferences(VoipActivity.this)
                    .getString("user_domain_id", "foobar");
            roomName = self.getResources().getString(R.string.voip_default_channel_fixed_name);
        }

        // set toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        getSupportActionBar().setTitle(roomName);
        // room name is not provided, look it up from the channel list
        if (roomName == null) {
            // Without a name, opens a channel list connection and uses the entry whose room id
            // equals roomId. The title change is posted to the UI thread because it touches the
            // action bar.
            new OpenWebSocketChannelsConnection(this, false).setOnChannelListUpdateListener(channelList -> {
                for (VoipChannelListItem channel : channelList) {
                    // Every matching entry posts a title update; with duplicate ids, the last
                    // posted name wins.
                    if (channel.getRoomId().equals(roomId)) {

                        runOnUiThread(() -> {
                            roomName = channel.getRoomName();
                            getSupportActionBar().setTitle(roomName);
                        });

                    }
                }
            });
        } else {
            getSupportActionBar().setTitle(roomName);
        }

        // The service arrives later through onStandByServiceReady, which starts the permission
        // check and the token fetch.
        requestService(this::onStandByServiceReady);

        if (accessToken != null)
            doVoipCall();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Stops the floating widget that onPause starts when the head-widget setting is on, so the
        // overlay and the screen are not shown together.
        if (appSettings.getBoolSetting("app_voip__notification_head_widget")) {
            // stop floating widget when user open voip activity
            stopService(new Intent(VoipActivity.this, VoipBackgroundActiveCallService.class));
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            // Notification 5865 is also cancelled in onDestroy; returning to the screen removes it
            // here.
            manager.cancel(5865);
        }

        // Asks again only when no bind is running; a running bind already answers onCreate's request.
        if (standByService == null && !isBinding) {
            requestService(this::onStandByServiceReady);
        }
    }

    /**
     * Only request code 102 is handled, and only the first grant result decides. An empty result
     * array, which the platform delivers when the request is interrupted, is treated like a
     * denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Check if permissions have been requested for voip
        if (requestCode == 102) {

            if (grantResults.length == 0) {
                setupPermissionWarningMessage();
                return;
            }

            // Unable to set-up voip if permissions have not been granted.
            if (grantResults[0] != PackageManager.PERMISSION_DENIED) {
                // Same order as audioPermissionsRequest: the views come first, because the token
                // fetched next leads to a call whose callbacks update those views.
                setupUI();
                setUpSpeaker();
                retrieveAccessToken();

                BusProvider.getBus().post(new VoipAppLogEvent()
                        .setScreen("Push to talk")
                        .setText("VoiP: User accepted permission " + permissions[0]));

            } else {
                // The red label shown here lets the user ask again by tapping it.
                setupPermissionWarningMessage();

                BusProvider.getBus().post(new VoipAppLogEvent()
                        .setScreen("Push to talk")
                        .setText("VoiP: User rejected permission " + permissions[0]));

            }
        }
    }

    /**
     * onPrepareOptionsMenu runs before every menu display, so the findItem check stops the VoIP
     * items from being inflated more than once.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu.findItem(R.id.voip_close_menu_item) == null) {
            getMenuInflater().inflate(R.menu.voip_menu_items, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Close hangs up, finishes and opens LoaderActivity. Up hangs up and goes back, which
        // reports RESULT_OK through onBackPressed.
        if (item.getItemId() == R.id.voip_close_menu_item) {
            cancelVoipCall();
            finish();
            Intent mainScreenIntent = new Intent(VoipActivity.this, LoaderActivity.class);
            startActivity(mainScreenIntent);
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            cancelVoipCall();
            onBackPressed();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // The caller always receives RESULT_OK with an empty intent, however the screen was left.
        setResult(RESULT_OK, new Intent());
        super.onBackPressed();
    }

    /**
     * Leaving the screen does not end the call. With the head-widget setting on, a service shows
     * an overlay control, and the background notification is posted in every case.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (appSettings.getBoolSetting("app_voip__notification_head_widget")) {
            // call service to show overlay button when user is in call while app is in background
            Intent backgroundVoipCallService = new Intent(this, VoipBackgroundActiveCallService.class);
            startService(backgroundVoipCallService);
        }

        Notifications.voipRunsInBackgroundNotification(VoipActivity.this);
    }

    /**
     * Releases the talk claim first and hangs up after. When slide-to-talk is on, the synthetic
     * release sends claim false while the socket is still open, before cancelVoipCall closes it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        setSlideToTalkDisabled();
        cancelVoipCall();
        Crouton.cancelAllCroutons();

        if (appSettings.getBoolSetting("app_voip__notification_head_widget")) {
            // stop floating widget
            stopService(new Intent(VoipActivity.this, VoipBackgroundActiveCallService.class));
        }

        // remove the background voip notification
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.cancel(5865);
        }

        // soundPool stays null when setupUI never ran, for example after the permission was
        // denied.
        if (soundPool != null) {
            soundPool.release();
        }
    }

    /**
     * Binds the views and wires the controls. It must run before any call or socket callback,
     * because those dereference these fields without null checks.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupUI() {
        this.pulseView = findViewById(R.id.pulse);
        this.connectingIcon = findViewById(R.id.voip_connecting_icon);
        this.statusTextCall = findViewById(R.id.voip_status_text);
        this.usersCount = findViewById(R.id.voip_users_count);
        this.usersNames = findViewById(R.id.voip_users_names);
        this.usersImage = findViewById(R.id.voip_users_image);
        this.talkingUsersLayout = findViewById(R.id.voip_icon_users_layout);
        this.onlineUsersLayout = findViewById(R.id.voip_users_online_list);
        this.whoIsSpeakingImage = findViewById(R.id.voip_speaker_image);
        this.onlineUsersListExpandIcon = findViewById(R.id.voip_show_all_users_arrow_icon);
        this.onlineUsersRecyclerView = findViewById(R.id.voip_online_users_list_rv);
        this.slideToActView = findViewById(R.id.slide_to_talk_slider_element);

        // Slide listeners and the buzzer need the bound views, so they are set up only after every
        // findViewById above.
        setSlideToTalkAction();

        setBuzzerSound();

        setUserCountVisibility(false);
        setWhoIsTalkingVisibility(false);

        // Tapping the status label connects when there is no call and hangs up otherwise.
        statusTextCall.setOnClickListener(view -> handleCall());

        // The microphone's touch events go to handleMicrophoneTouch, whose return value decides
        // whether the rest of the gesture is delivered.
        connectingIcon.setOnTouchListener((view, motionEvent) -> handleMicrophoneTouch(motionEvent));

        handleUserListArrowClick();
    }

    /**
     * The slider's current icon records its state: with the mic icon a completed slide starts
     * talking, with the cancel icon it stops.
     */
    private void setSlideToTalkAction() {
        if (!getStandByApplication().getAppSettings().getBoolSetting("slide_to_talk_voip")) {
            return;
        }

        if (this.slideToActView != null) {
            this.slideToActView.setOnSlideCompleteListener(slideToActView -> {
                if (slideToActView.getSliderIcon() == R.drawable.ic_baseline_mic_24) {
                    setSlideToTalkEnabled();
                } else {
                    setSlideToTalkDisabled();
                }
            });
        }
    }

    /**
     * Stops talking from the slider by feeding a synthetic ACTION_UP to handleMicrophoneTouch. It
     * then resets the slider to its start look and re-enables direct touches on the microphone.
     */
    private void setSlideToTalkDisabled() {
        if (!getStandByApplication().getAppSettings().getBoolSetting("slide_to_talk_voip")) {
            return;
        }

        // slideToActView is assigned only in setupUI, so a non-null value also means
        // connectingIcon is bound.
        if (this.slideToActView != null) {
            this.slideToActView.resetSlider();

            int[] location = new int[2];
            connectingIcon.getLocationOnScreen(location);

            // handleMicrophoneTouch only logs the event and reads its action, so the icon's screen
            // position just gives the event realistic coordinates.
            final MotionEvent motionUp = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, location[0], location[1], 0);
            handleMicrophoneTouch(motionUp);

            connectingIcon.setEnabled(true);
            this.slideToActView.setText(getResources().getString(R.string.voip_slide_to_talk_text));
            this.slideToActView.setSliderIcon(R.drawable.ic_baseline_mic_24);
            this.slideToActView.setInnerColor(getBaseContext().getResources().getColor(R.color.white));
            this.slideToActView.setOuterColor(getBaseContext().getResources().getColor(R.color.darkblue));
            this.slideToActView.setReversed(false);
        }
    }

    /**
     * Starts talking from the slider with a synthetic ACTION_DOWN. At the claim limit it only
     * buzzes and springs the slider back.
     */
    private void setSlideToTalkEnabled() {
        if (!getStandByApplication().getAppSettings().getBoolSetting("slide_to_talk_voip")) {
            return;
        }

        if (this.slideToActView != null) {
            if (isGrey) {
                playSound();
                this.slideToActView.resetSlider();
                return;
            }

            this.slideToActView.resetSlider();

            int[] location = new int[2];
            connectingIcon.getLocationOnScreen(location);

            final MotionEvent motionDown = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, location[0], location[1], 0);
            handleMicrophoneTouch(motionDown);

            // A disabled view gets no touch-listener calls, so a real tap on the microphone cannot
            // send a release while the slider holds the claim.
            connectingIcon.setEnabled(false);
            this.slideToActView.setText(getResources().getString(R.string.voip_slide_to_stop_talk_text));
            this.slideToActView.setSliderIcon(R.drawable.ic_action_cancel);
            this.slideToActView.setInnerColor(getBaseContext().getResources().getColor(R.color.white));
            this.slideToActView.setOuterColor(getBaseContext().getResources().getColor(R.color.red));
            // The reversed slider is dragged back the other way to stop, matching the cancel icon
            // and red colour set above.
            this.slideToActView.setReversed(true);
        }
    }

    /**
     * The online header toggles the list through alpha rather than visibility, which keeps its
     * layout, and turns the arrow between 0 and 180 degrees. setUserCountVisibility controls
     * visibility separately.
     */
    private void handleUserListArrowClick() {
        onlineUsersLayout.setOnClickListener(view -> {
           if (isUserListShowing) {
               this.onlineUsersRecyclerView.setAlpha(0F);
               this.onlineUsersListExpandIcon.animate().rotation(0F).start();
               isUserListShowing = false;
           } else {
               this.onlineUsersRecyclerView.setAlpha(1F);
               this.onlineUsersListExpandIcon.animate().rotation(180F).start();
               isUserListShowing = true;
           }
        });
    }

    /**
     * Continues setup once the service is available. With a service, the permission check leads to
     * UI, speaker and token setup. The connectivity check runs either way, only to show or clear
     * the offline banner; its result is ignored.
     */
    @Override
    protected void onStandByServiceReady(final StandByService standByService) {
        Log.w(TAG, "[VoIPActivity] onStandByServiceReady");

        this.standByService = standByService;

        if (this.standByService != null) {
            audioPermissionsRequest();
        }

        hasInternetConnection();
    }

    /**
     * Bus subscriber for the token response. While a token is held, later responses are ignored,
     * so a repeated delivery does not start a second call.
     */
    @Subscribe
    public void onTwillioAccessTokenReceived(final TwilioTokenRetrieveRunnable.Response response) {
        if (accessToken != null) {
            return;
        }

        if (response.getToken() != null) {

            accessToken = response.getToken();
            // Registration for push invites and the call both use this token; the call's progress
            // is then reported to callListener.
            registerForCallInvites();

            // Automatically connect to call
            doVoipCall();

        } else {
            // A response without a token leaves accessToken null, so a later response can still
            // start the call.
            Crouton.showText(self, getResources().getString(R.string.error_no_result), Style.ALERT);
        }
    }

    /**
     * Without audio permission, asks for audio and phone-state permissions, and setup resumes in
     * onRequestPermissionsResult. With it, setup runs at once.
     */
    private void audioPermissionsRequest() {
        if (!CheckPermissions.checkAudioPermissions(VoipActivity.this)) {
            RequestPermissions.requestAudioPermission(VoipActivity.this);
            RequestPermissions.requestReadPhonePermission(VoipActivity.this);
        } else {
            setupUI();
            setUpSpeaker();
            retrieveAccessToken();
        }
    }

    /**
     * Checks the active network and posts UI side effects: when connected it clears the offline
     * banner and toast, when offline it shows them. Going offline also closes the room socket.
     */
    private boolean hasInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;

        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }

        if (activeNetwork != null && activeNetwork.isConnected()) {

            runOnUiThread(() -> {
                Crouton.clearCroutonsForActivity(self);
                if (toast != null) {
                    toast.cancel();
                    toast = null;
                }
            });

            return true;

        } else {

            runOnUiThread(() -> {
                Crouton.showText(self, getResources().getString(R.string.offlinepanic), Style.ALERT);
                // A toast is created only if none is held, so repeated offline checks do not stack
                // toasts; a reconnect toast already held also suppresses this one.
                if (toast == null) {
                    toast = Toast.makeText(VoipActivity.this, getResources().getString(R.string.offlinepanic), Toast.LENGTH_LONG);
                    toast.show();
                }
            });

            // Closing stops stale room state from arriving; only a later call connect or reconnect
            // opens a new socket.
            disconnectWebSocket();
            return false;
        }
    }

    /**
     * Finds its two views itself because setupUI may not have run when permission is refused.
     * Tapping the red label asks for permission again.
     */
    private void setupPermissionWarningMessage() {
        statusTextCall = findViewById(R.id.voip_status_text);
        whoIsSpeakingImage = findViewById(R.id.voip_speaker_image);
        statusTextCall.setText(getResources().getString(R.string.voip_accept_permissions_text));
        statusTextCall.setTextColor(Color.RED);
        whoIsSpeakingImage.setVisibility(View.INVISIBLE);

        statusTextCall.setOnClickListener(view -> audioPermissionsRequest());
    }

    /**
     * Fetches the voice token on a new thread, only when online. onTwillioAccessTokenReceived is
     * the subscriber for this Response type. standByService must already be set; in the shown
     * flow, every path here starts from onStandByServiceReady with a non-null service.
     */
    private void retrieveAccessToken() {
        if (hasInternetConnection()) {
            new Thread(() -> new TwilioTokenRetrieveRunnable(standByService.getMobileAgent(), new TwilioTokenRetrieveRunnable.Request(), new TwilioTokenRetrieveRunnable.Response(), standByService).run()).start();
        }
    }

    /**
     * Returns true to keep receiving the gesture. Returning false on ACTION_DOWN makes Android
     * drop the rest of that touch, which is how the offline, greyed and still-connecting states
     * refuse to talk.
     */
    private boolean handleMicrophoneTouch(MotionEvent motionEvent) {
        Log.i("VoipActivity", "motion event: " + motionEvent.toString());

        if (!hasInternetConnection()) {
            return false;
        }

        // voip not using websocket
        if (mWebSocketClient == null || mWebSocketClient.getReadyState() != WebSocket.READYSTATE.OPEN) {
            Log.w(TAG, "Websocket connection is not open, using VoIP without websocket");

            // The icon shows the connecting drawable while connecting and after hang-up. Drawables
            // from one resource share a ConstantState, so inequality means a call is up. Without a
            // socket, press and release then unmute and mute the call locally, with no claim
            // limit.
            if (connectingIcon.getDrawable().getConstantState() != getResources().getDrawable(R.drawable.voip_connecting_icon).getConstantState()) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    connectingIcon.setImageResource(R.drawable.voip_microphone_pressed);
                    isGrey = false;
                    pulseView.startPulse();
                    unMuteCall();
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    connectingIcon.setImageResource(R.drawable.voip_microphone_unpressed);
                    pulseView.finishPulse();
                    muteCall();
                    isGrey = false;
                }

                return true;
            }
        }

        // Reached with an open socket, or without one while still connecting. In the second case
        // this same test fails and false is returned, so the sends below only run on an open
        // socket.
        if (connectingIcon.getDrawable().getConstantState() != getResources().getDrawable(R.drawable.voip_connecting_icon).getConstantState()) {

            // At the claim limit a press only buzzes and vibrates. Returning false drops the rest
            // of the gesture, so no release is sent for a claim never made.
            if (isGrey) {
                playSound();

                return false;
            }

            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                // The claim is only requested here; the call is unmuted when the server's next
                // room message reaches updateMicrophoneIcon. Example: press sends claim true, the
                // update arrives, isPressed is true, so the call is unmuted.
                isPressed = true;
                mWebSocketClient.send("{ \"type\":\"PUT\", \"path\":\"conference/participant\", \"body\":{\"claim\":true} }");
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                // On release, the claim false goes out, and the next room message mutes the call
                // and re-runs the limit check.
                isPressed = false;
                mWebSocketClient.send("{ \"type\":\"PUT\", \"path\":\"conference/participant\", \"body\":{\"claim\":false} }");
            }

            return true;
        }

        return false;
    }

    /**
     * Recreates the pool, releasing any earlier one, and starts loading the buzzer. SoundPool
     * loads asynchronously, so a play issued before loading completes can be silent.
     */
    private void setBuzzerSound() {
        if (soundPool != null) {
            soundPool.release();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            soundPool = new SoundPool.Builder().build();
        } else {
            // Pre-Lollipop pools take their stream count and type in the constructor: one stream
            // on the music stream.
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
        }

        denyBuzzer = soundPool.load(VoipActivity.this, R.raw.deny_buzzer_alert_beep_sound, 1);
    }

    /**
     * Refusal feedback: a 50 ms vibration plus the buzzer, using the API that matches the platform
     * level.
     */
    private void playSound() {
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (v != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                v.vibrate(50);
            }
        }

        // Plays at full volume on both channels with priority 1, no loop and normal rate.
        soundPool.play(denyBuzzer, 1, 1, 1, 0, 1);
    }

    // check, how many channel participants talking.
    // if currently there are so many participants talking as number maxClaims of channel allows, we need to disable
    // all other microphones
    private boolean canUnmute(int maxClaims, ArrayList<UserVoip> userList) {
        // Counts non-null users flagged as talking; a null list counts as nobody. Example:
        // maxClaims 2 with two talkers gives 2 < 2, false, so the microphone greys; with one
        // talker, 1 < 2 is true.
        int peopleTalking = 0;

        if (userList != null) {
            for (UserVoip user : userList) {
                if (user != null) {
                    if (user.getIsTalking()) {
                        peopleTalking++;
                    }
                }
            }
        }

        Log.d(TAG, "canUnmute: peopleTalking: " + peopleTalking + ", maxClaims: " + maxClaims);

        return peopleTalking < maxClaims;
    }

    /**
     * Fetches the audio manager that setAudioFocus also uses, and switches speakerphone on.
     * Nothing in this class switches it off again.
     */
    private void setUpSpeaker() {
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // change audio manager to speaker, so user can listen to participants from speaker, not from headphones
        if (audioManager != null) {
            if (!audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(true);
            }
        }

    }

    /**
     * No-op without a call, so touches before connecting change nothing on the audio side.
     */
    private void unMuteCall() {
        if (activeCall != null)
            activeCall.mute(false);
    }

    /**
     * Also a no-op without a call. onConnected calls it so the call starts muted.
     */
    private void muteCall() {
        if (activeCall != null)
            activeCall.mute(true);
    }

    /**
     * Shows the connecting drawable, which handleMicrophoneTouch treats as not connected, and
     * spins it without end. Each 3-second full turn's end action schedules the next turn until
     * stopIconAnimation cancels it.
     */
    private void startIconAnimation() {
        this.connectingIcon.setImageDrawable(getResources().getDrawable(R.drawable.voip_connecting_icon));
        this.pulseView.startPulse();

        Runnable rotator = new Runnable() {
            @Override
            public void run() {
                connectingIcon.animate().rotationBy(360).withEndAction(this).setDuration(3000L).setInterpolator(new LinearInterpolator()).start();
            }
        };

        // Actually start the animation
        connectingIcon.animate().rotationBy(360).withEndAction(rotator).setDuration(3000L).setInterpolator(new LinearInterpolator()).start();
    }

    /**
     * Cancels the spin, snaps the rotation back to 0 and shows the idle microphone, which
     * re-enables push-to-talk in handleMicrophoneTouch.
     */
    private void stopIconAnimation() {
        this.connectingIcon.animate().cancel();
        this.connectingIcon.animate().rotation(0).setDuration(0L);
        this.connectingIcon.setImageDrawable(getResources().getDrawable(R.drawable.voip_microphone_unpressed));
        this.pulseView.finishPulse();
    }

    /**
     * activeCall is set as soon as connecting starts, so a tap while ringing hangs up instead of
     * dialling again.
     */
    private void handleCall() {
        if (activeCall == null) {

            if (hasInternetConnection())
                doVoipCall();

        } else {

            cancelVoipCall();
        }
    }

    /**
     * Needs a non-null accessToken. Voice.connect returns the Call at once and reports progress to
     * callListener, with the room id passed as the room parameter.
     */
    private void doVoipCall() {
        BusProvider.getBus().post(new VoipAppLogEvent()
                .setScreen("Push to talk")
                .setText("Starting to setup VoiP call [SDK version: " + Voice.getVersion() + "]"));

        Voice.setRegion("ie1");

        // set room where user connects
        params.put("room", roomId);

        // Stored immediately so handleCall and cancelVoipCall can end a call that has not
        // connected yet.
        activeCall = Voice.connect(VoipActivity.this, new ConnectOptions.Builder(accessToken).params(params).build(), callListener);
    }

    /**
     * Acts only when a call exists. It hangs up, clears activeCall and closes the socket. It
     * resets the controls to the reconnect state with the connecting drawable, so
     * handleMicrophoneTouch ignores presses.
     */
    private void cancelVoipCall() {
        if (activeCall != null) {
            activeCall.disconnect();
            activeCall = null;

            BusProvider.getBus().post(new VoipAppLogEvent()
                    .setScreen("Push to talk")
                    .setText("VoiP: Active call disconnected"));

            disconnectWebSocket();

            connectingIcon.setImageResource(R.drawable.voip_connecting_icon);
            if (getStandByApplication().getAppSettings().getBoolSetting("slide_to_talk_voip")) {
                // The slider is hidden only when slide-to-talk is enabled, matching where
                // onConnected shows it.
                slideToActView.setVisibility(View.INVISIBLE);
            }
            pulseView.finishPulse();
            statusTextCall.setText(getResources().getString(R.string.voip_label_reconnect));
            statusTextCall.setBackground(getResources().getDrawable(R.drawable.voip_connect_button_border));
            statusTextCall.setTextColor(getResources().getColor(R.color.user_state_available));
        }
    }

    /**
     * With true, saves the current audio mode, requests transient focus for voice communication
     * and switches to MODE_IN_COMMUNICATION. With false, restores the saved mode and abandons
     * focus. Both are skipped if setUpSpeaker never got the manager.
     */
    private void setAudioFocus(boolean setFocus) {
        if (audioManager != null) {
            if (setFocus) {
                // Saved before the mode change so the false branch can put the device back.
                savedAudioMode = audioManager.getMode();

                // Request audio focus before making any device switch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AudioAttributes playbackAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build();

                    // The focus-change listener is empty, so losing focus to another app does not
                    // mute or pause the call.
                    AudioFocusRequest focusRequest =
                            new AudioFocusRequest
                                    .Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                                    .setAudioAttributes(playbackAttributes)
                                    .setAcceptsDelayedFocusGain(true)
                                    .setOnAudioFocusChangeListener(
                                            i -> {
                                            })
                                    .build();
                    audioManager.requestAudioFocus(focusRequest);
                } else {
                    // Before Android O, focus is requested on the voice-call stream with the same
                    // transient gain.
                    audioManager.requestAudioFocus(focusChange -> {
                    }, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                }
                /*
                 * Use MODE_IN_COMMUNICATION as the default audio mode. It is required
                 * to be in this mode when playout and/or recording starts for
                 * best possible VoIP performance. Some devices have difficulties with speaker mode
                 * if this is not set.
                 */
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            } else {
                audioManager.setMode(savedAudioMode);
                audioManager.abandonAudioFocus(null);
            }
        }
    }

    /**
     * Registers the device for incoming call invites with the same access token. It is skipped
     * when no FCM token is available yet, and registrationListener only logs the outcome.
     */
    private void registerForCallInvites() {

        final String fcmToken = FirebaseInstanceId.getInstance().getToken();

        if (fcmToken != null) {
            Log.i(TAG, "Registering with FCM");
            Voice.register(accessToken, Voice.RegistrationChannel.FCM, fcmToken, registrationListener);
        }
    }

    /**
     * Call lifecycle handlers that move the status label between three looks: connecting (grey, no
     * border), disconnect (hang-up style) and reconnect (connect style).
     */
    private Call.Listener callListener() {
        return new Call.Listener() {

            @Override
            public void onRinging(Call call) {
                Log.w(TAG, "Ringing");

                statusTextCall.setText(getResources().getString(R.string.voip_label_connecting));
                statusTextCall.setBackground(null);
                statusTextCall.setTextColor(getResources().getColor(R.color.dark_grey));

                // The spinning connecting drawable also blocks push-to-talk until onConnected
                // stops it.
                startIconAnimation();
            }

            @Override
            public void onConnectFailure(Call call, CallException error) {
                // Audio is restored and the socket closed, and the label offers reconnecting. The
                // error goes to the log bus and Crashlytics.
                setAudioFocus(false);
                Log.w(TAG, "Connect failure");

                String message = String.format("Call Error: %d, %s", error.getErrorCode(), error.getMessage());
                Log.e(TAG, message);

                BusProvider.getBus().post(new VoipAppLogEvent()
                        .setScreen("Push to talk")
                        .setText("VoiP: Connect failure [" + error.getErrorCode() + "]: " + error.getMessage()));

                FirebaseCrashlytics.getInstance().recordException(error);

                statusTextCall.setText(getResources().getString(R.string.voip_label_reconnect));
                statusTextCall.setBackground(getResources().getDrawable(R.drawable.voip_connect_button_border));
                statusTextCall.setTextColor(getResources().getColor(R.color.user_state_available));

                disconnectWebSocket();
            }

            @Override
            public void onConnected(Call call) {
                // Focus and the communication mode are taken before anything else in the connected
                // state.
                setAudioFocus(true);
                Log.w(TAG, "Connected");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    BusProvider.getBus().post(new VoipAppLogEvent()
                            .setScreen("Push to talk")
                            .setText("VoiP: Connection successful, " +
                                     "\ninternet connection mode: " + NetworkUtils.getCurrentNetworkType(self)));
                }

                // Replaces the Call stored by doVoipCall with the connected one.
                activeCall = call;

                // Starts muted, so speech goes out only while the microphone is held.
                muteCall();

                statusTextCall.setText(getResources().getString(R.string.voip_label_disconnect));
                statusTextCall.setBackground(getResources().getDrawable(R.drawable.voip_disconnect_button_border));
                statusTextCall.setTextColor(getResources().getColor(R.color.user_state_unavailable));

                if (getStandByApplication().getAppSettings().getBoolSetting("slide_to_talk_voip")) {
                    slideToActView.setVisibility(View.VISIBLE);
                }
                stopIconAnimation();
                // The room socket opens only once the call is up; its messages then decide who may
                // talk.
                connectWebSocket();
            }

            @Override
            public void onReconnecting(Call call, CallException error) {
                Log.w(TAG, "onReconnecting");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    BusProvider.getBus().post(new VoipAppLogEvent()
                            .setScreen("Push to talk")
                            .setText("VoiP: Reconnecting, " +
                                    "\ninternet connection mode: " + NetworkUtils.getCurrentNetworkType(self)));
                }

                statusTextCall.setText(getResources().getString(R.string.voip_label_connecting));
                statusTextCall.setBackground(null);
                statusTextCall.setTextColor(getResources().getColor(R.color.dark_grey));

                // Reuses the shared toast when one exists, otherwise creates it.
                runOnUiThread(() -> {
                    Crouton.showText(self, getResources().getString(R.string.voip_label_connecting), Style.INFO);
                    if (toast != null) {
                        toast.setText(getResources().getString(R.string.voip_label_connecting));
                        toast.show();
                    } else {
                        toast = Toast.makeText(self, getResources().getString(R.string.voip_label_connecting), Toast.LENGTH_LONG);
                        toast.show();
                    }
                });

                // The socket is closed during reconnection; onReconnected opens a new one,
                // replacing mWebSocketClient.
                disconnectWebSocket();
            }

            @Override
            public void onReconnected(Call call) {
                Log.w(TAG, "onReconnected");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    BusProvider.getBus().post(new VoipAppLogEvent()
                            .setScreen("Push to talk")
                            .setText("VoiP: Reconnected, " +
                                    "\ninternet connection mode: " + NetworkUtils.getCurrentNetworkType(self)));
                }

                connectWebSocket();
                // The count views show straight away; the new socket's room data refreshes their
                // contents.
                setUserCountVisibility(true);

                runOnUiThread(() -> {
                    statusTextCall.setText(getResources().getString(R.string.voip_label_disconnect));
                    statusTextCall.setBackground(getResources().getDrawable(R.drawable.voip_disconnect_button_border));
                    statusTextCall.setTextColor(getResources().getColor(R.color.user_state_unavailable));

                    Crouton.showText(self, "Reconnected", Style.CONFIRM);
                    if (toast != null) {
                        toast.setText("Reconnected");
                    } else {
                        toast = Toast.makeText(self, "Reconnected", Toast.LENGTH_LONG);
                    }
                    toast.show();
                });
            }

            @Override
            public void onDisconnected(Call call, CallException error) {
                // Audio and socket are always reset here. Only when an error is passed does the
                // label also switch to reconnect, with the error logged and recorded.
                setAudioFocus(false);
                Log.w(TAG, "Disconnected");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    BusProvider.getBus().post(new VoipAppLogEvent()
                            .setScreen("Push to talk")
                            .setText("VoiP: Connection disconnected, " +
                                    "\ninternet connection mode: " + NetworkUtils.getCurrentNetworkType(self)));
                }

                disconnectWebSocket();

                if (error != null) {
                    String message = String.format("Call Error: %d, %s", error.getErrorCode(), error.getMessage());
                    Log.w(TAG, message);

                    statusTextCall.setText(getResources().getString(R.string.voip_label_reconnect));
                    statusTextCall.setBackground(getResources().getDrawable(R.drawable.voip_connect_button_border));
                    statusTextCall.setTextColor(getResources().getColor(R.color.user_state_available));

                    BusProvider.getBus().post(new VoipAppLogEvent()
                            .setScreen("Push to talk")
                            .setText("VoiP: Connection disconnected error [" + error.getErrorCode() + "]: " + error.getMessage()));

                    FirebaseCrashlytics.getInstance().recordException(error);
                }
            }
        };
    }

    /**
     * Closes the client if one was ever created and hides the count and talking views. Because it
     * touches views, the socket's onClose posts it to the UI thread.
     */
    private void disconnectWebSocket() {
        if (mWebSocketClient != null) {

            mWebSocketClient.close();

            setUserCountVisibility(false);
            setWhoIsTalkingVisibility(false);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the layout from shifting when these views appear.
     */
    private void setUserCountVisibility(boolean visible) {
        if (visible) {
            this.usersCount.setVisibility(View.VISIBLE);
            this.onlineUsersRecyclerView.setVisibility(View.VISIBLE);
            this.onlineUsersLayout.setVisibility(View.VISIBLE);
        } else {
            this.usersCount.setVisibility(View.INVISIBLE);
            this.onlineUsersRecyclerView.setVisibility(View.INVISIBLE);
            this.onlineUsersLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Same INVISIBLE choice for the names, speaker image and talkers row.
     */
    private void setWhoIsTalkingVisibility(boolean visible) {
        if (visible) {
            this.usersNames.setVisibility(View.VISIBLE);
            this.whoIsSpeakingImage.setVisibility(View.VISIBLE);
            this.talkingUsersLayout.setVisibility(View.VISIBLE);
        } else {
            this.usersNames.setVisibility(View.INVISIBLE);
            this.whoIsSpeakingImage.setVisibility(View.INVISIBLE);
            this.talkingUsersLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Registration results are only logged. Failures also go to Crashlytics and the log bus;
     * nothing is retried.
     */
    private RegistrationListener registrationListener() {
        return new RegistrationListener() {
            @Override
            public void onRegistered(String accessToken, String fcmToken) {
                Log.w(TAG, "Successfully registered FCM " + fcmToken);
            }

            @Override
            public void onError(RegistrationException error, String accessToken, String fcmToken) {
                String message = String.format("Registration Error: %d, %s", error.getErrorCode(), error.getMessage());
                Log.w(TAG, message);

                BusProvider.getBus().post(new VoipAppLogEvent()
                        .setScreen("Push to talk")
                        .setText("VoiP: Failed to retrieve registration FCM token: [" + error.getErrorCode() + "]: " + error.getMessage()));

                FirebaseCrashlytics.getInstance().recordException(error);
            }
        };
    }

    private void connectWebSocket() {
        URI uri;
        Map<String, String> headers = new HashMap<>();

        try {
            final String endpoint = RestApi.getInstance().getEndpoint();
            String url = null;

            if (endpoint != null) {
                url = endpoint.replace("http://", "ws://").replace("https://", "wss://");
                url += "/ws";
            }

            Log.w(TAG, "Connecting to websocket on URL: " + url);

            if (url == null) {
                // Throwing here routes the missing endpoint into the catch below, which returns
                // before any client exists.
                throw new URISyntaxException("", "Endpoint not set");
            }
            uri = new URI(url);
            headers.put("X-SESSION_ID", RestApi.getInstance().getSessionToken());
        } catch (URISyntaxException e) {
            e.printStackTrace();

            FirebaseCrashlytics.getInstance().recordException(e);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                BusProvider.getBus().post(new VoipAppLogEvent()
                        .setScreen("Push to talk")
                        .setText("VoiP: Connection failed: " + e.getMessage() +
                                ", \ninternet connection mode: " + NetworkUtils.getCurrentNetworkType(self)));
            }

            return;
        }

        // The session token goes out as the X-SESSION_ID header, with a connect timeout of 6
        // seconds. mWebSocketClient keeps pointing at this instance after it closes and is only
        // replaced here, so callers check getReadyState rather than null.
        mWebSocketClient = new WebSocketClient(uri, new Draft_17(), headers, 6 * 1000) {

            @Override
            public void onOpen(final ServerHandshake handshakedata) {
                Log.i("Websocket", "Opened");
                // Subscribes to room updates as soon as the connection opens; state messages then
                // arrive through onMessage.
                mWebSocketClient.send("{\"subscribe\":\"conference\"}");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    BusProvider.getBus().post(new VoipAppLogEvent()
                            .setScreen("Push to talk")
                            .setText("Voip [WebSocket]: Connected, " +
                                    "\ninternet connection mode: " + NetworkUtils.getCurrentNetworkType(self)));
                }
            }

            @Override
            public void onMessage(final String message) {
                try {

                    final JSONObject object = new JSONObject(message);

                    Log.d("Voip websocket object", object.toString());

                    if (object.has("data")) {

                        // Reset before validation, so a data message rejected below leaves a count
                        // of 0 and an empty list until the next accepted one. No view update is
                        // made for that message.
                        participantsNumber = 0;
                        userList = new ArrayList<>();

                        // get details from json object received
                        if (object.has("data") &&
                                (object.get("data") != null) &&
                                (object.get("data").getClass().equals(JSONObject.class))) {
                            JSONObject roomData = object.getJSONObject("data");

                            if (roomData.has("participants") &&
                                    (roomData.get("participants") != null) &&
                                    (roomData.get("participants").getClass().equals(JSONArray.class)) &&
                                    roomData.has("maxClaims") &&
                                    (roomData.get("maxClaims") != null) &&
                                    (roomData.get("maxClaims").getClass().equals(Integer.class))) {

                                // Messages for another room, or without an id, are dropped. The id
                                // is compared with equals against the roomId string, so it matches
                                // only when it arrives as that same string.
                                if (roomData.has("id") && (roomData.get("id") != null)) {
                                    // see if received message is from the same room what user connected
                                    if (!roomData.get("id").equals(roomId)) {
                                        return;
                                    }
                                } else {
                                    Log.e("Voip websocket", "Ignore [#2] incoming VoiP message: \"" + message + "\"");
                                    return;
                                }

                                JSONArray participants = roomData.getJSONArray("participants");
                                maxClaims = roomData.getInt("maxClaims");
                                participantsNumber = participants.length();
                                ArrayList<UserVoip> parsedUsers = new ArrayList<>();

                                // Example: participants a with claim true and b with claim false,
                                // and maxClaims 1. This gives participantsNumber 2 and one talker;
                                // canUnmute(1, list) is 1 < 1, false, so a user not pressing sees
                                // the disabled microphone.
                                for (int i = 0; i < participants.length(); i++) {
                                    JSONObject participant = participants.getJSONObject(i);
                                    String participantId = participant.getString("user");
                                    // getString turns JSON values into text, so both a boolean
                                    // true and the string "true" count as a claim. A participant
                                    // without "user" or "claim" throws, which aborts the message
                                    // in the catch below and leaves the list empty.
                                    String claim = participant.getString("claim");

                                    if (claim.equals("true")) {
                                        // The userVoip field is overwritten for each participant
                                        // and ends holding the last one parsed.
                                        userVoip = new UserVoip(participantId, null, true);
                                    } else {
                                        userVoip = new UserVoip(participantId, null, false);
                                    }

                                    parsedUsers.add(userVoip);
                                }
                                // The whole list is published in one assignment, so the UI thread
                                // never sees a half-filled list.
                                userList = parsedUsers;
                            } else {
                                Log.e("Voip websocket", "Ignore [#2] incoming VoiP message: \"" + message + "\"");
                                return;
                            }
                        } else {
                            Log.e("Voip websocket", "Ignore [#1] incoming VoiP message: \"" + message + "\"");
                            return;
                        }
                    }

                    // Participant views refresh only when this setting is on; the microphone state
                    // below updates either way.
                    if (getStandByApplication().getAppSettings().getBoolSetting("app_voip__show_participants_info")) {
                        // update views for what who is talking, is is online, names of talking user, online count user
                        updateUserCountView(participantsNumber);
                        updateUserTalkingView(participantsNumber, userList);
                        updateUserOnlineList(userList);
                    }

                    // The microphone decision runs on the UI thread after the new state has been
                    // published.
                    runOnUiThread(this::updateMicrophoneIcon);

                } catch (Throwable t) {
                    Log.e("Voip websocket", "Could not parse malformed JSON: \"" + message + "\"");
                    t.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(t);
                }
            }

            // While pressing, the call is unmuted without checking the claim limit. Otherwise the
            // call is muted, and the microphone and slider grey out when canUnmute reports the
            // limit, for example maxClaims 1 with another user already talking.
            private void updateMicrophoneIcon() {
                // check if user is currently pressing microphone

                if (isPressed) {
                    // show pressed microphone
                    connectingIcon.setImageResource(R.drawable.voip_microphone_pressed);
                    slideToActView.resetSlider();
                    slideToActView.setEnabled(true);
                    isGrey = false;
                    pulseView.startPulse();

                    // unmute the call so user can talk
                    unMuteCall();
                } else {
                    // if user is currently not pressing microphone, show unpressed microphone and mute the call
                    connectingIcon.setImageResource(R.drawable.voip_microphone_unpressed);
                    slideToActView.resetSlider();
                    slideToActView.setEnabled(true);
                    pulseView.finishPulse();

                    // Muted before the limit check, so a release always silences the call
                    // whichever icon follows.
                    muteCall();

                    if (canUnmute(maxClaims, userList)) {
                        connectingIcon.setImageResource(R.drawable.voip_microphone_unpressed);
                        slideToActView.resetSlider();
                        slideToActView.setEnabled(true);
                        isGrey = false;
                    } else {
                        // if the maximum number of users is talking, show disabled microphone which can't be pressed
                        connectingIcon.setImageResource(R.drawable.voip_microphone_disabled);
                        slideToActView.resetSlider();
                        slideToActView.setEnabled(false);
                        // isGrey makes later presses, by touch or slider, buzz instead of
                        // claiming.
                        isGrey = true;
                    }
                }
            }

            // Example: 3 participants shows "3 " followed by the online label; 0 hides the count
            // views.
            private void updateUserCountView(int participantsNumber) {
                // set user count to the view

                if (participantsNumber > 0) {
                    runOnUiThread(() -> {
                        setUserCountVisibility(true);
                        usersCount.setText(participantsNumber + " " + getResources().getString(R.string.voip_online_users_text));
                    });
                } else {
                    runOnUiThread(() -> setUserCountVisibility(false));
                }
            }

            // Hides the talker views first, then shows users flagged as talking. More than two
            // gives the first two names and a plus count, e.g. four talkers give "A, B   +2". One
            // or two gives each name followed by ", ", e.g. "A, B, ".
            private void updateUserTalkingView(int participantsNumber, ArrayList<UserVoip> userList) {
                // list of user talking to channel

                if (participantsNumber > 0 ) {
                    if (userList.isEmpty()) {
                        runOnUiThread(() -> setWhoIsTalkingVisibility(false));
                    } else {
                        runOnUiThread(() -> setWhoIsTalkingVisibility(false));

                        // get users who are currently talking
                        ArrayList<UserVoip> userListIsTalking = new ArrayList<>();

                        for (UserVoip user : userList) {
                            if (user != null) {
                                if (user.getIsTalking()) {
                                    userListIsTalking.add(user);
                                }
                            }
                        }

                        runOnUiThread(() -> {
                            // show maximum 2 user names from talking users, if user count > 2, show "+N" more with it
                            if (userListIsTalking.size() > 2) {
                                setWhoIsTalkingVisibility(true);
                                usersNames.setText(
                                        FindUserNameFromUserID.getUserNameFromUserID(userListIsTalking.get(0).getUserName(), VoipActivity.this) +
                                                ", " + FindUserNameFromUserID.getUserNameFromUserID(userListIsTalking.get(1).getUserName(), VoipActivity.this) + "   +" +
                                                (userListIsTalking.size() - 2));
                            } else {

                                // show all talking users if there are at most 2
                                StringBuilder str = new StringBuilder();

                                for (UserVoip user : userListIsTalking) {
                                    if (user != null) {
                                        setWhoIsTalkingVisibility(true);
                                        // Each talker's avatar is loaded in turn, so the last
                                        // one's stays. The branch for more than two talkers loads
                                        // no avatar.
                                        usersNames.setText(str.append(FindUserNameFromUserID.getUserNameFromUserID(user.getUserName(), VoipActivity.this)).append(", "));
                                        getUsersAvatar(user.getUserName());
                                    }
                                }
                            }
                        });
                    }
                } else {
                    runOnUiThread(() -> setWhoIsTalkingVisibility(false));
                }
            }

            private void updateUserOnlineList(ArrayList<UserVoip> userVoipList) {
                // list of all users, including talking and not talking, who connected to the channel

                runOnUiThread(() -> {
                    // A fresh adapter and layout manager are set on every message, so the list
                    // shows exactly the latest participants.
                    RecyclerView.Adapter<VoipOnlineUsersAdapter.VoipOnlineUsersViewHolder> adapter = new VoipOnlineUsersAdapter(userVoipList, VoipActivity.this);
                    onlineUsersRecyclerView.setLayoutManager(new LinearLayoutManager(VoipActivity.this));
                    onlineUsersRecyclerView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                });
            }

            @Override
            public void onClose(final int code, final String reason, final boolean remote) {
                Log.i("Websocket", "Closed " + reason);

                // Hides the room views on the UI thread whenever the socket closes, whether
                // locally or by the server.
                runOnUiThread(() -> disconnectWebSocket());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    BusProvider.getBus().post(new VoipAppLogEvent()
                            .setScreen("Push to talk")
                            .setText("Voip [WebSocket]: Disconnected, " +
                                    "\ninternet connection mode: " + NetworkUtils.getCurrentNetworkType(self)));
                }
            }

            @Override
            public void onError(final Exception ex) {
                // Errors are only logged here; no reconnect is attempted from this handler.
                Log.i("Websocket", "Error " + ex.getMessage());

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    BusProvider.getBus().post(new VoipAppLogEvent()
                            .setScreen("Push to talk")
                            .setText("Voip [WebSocket]: Error " + ex.getMessage() +
                                    ", \ninternet connection mode: " + NetworkUtils.getCurrentNetworkType(self)));
                }
            }
        };

        // connect() starts the client's own thread and returns at once; onOpen follows when the
        // handshake completes.
        mWebSocketClient.connect();
    }

    /**
     * Loads a round 50 dp avatar into the talker image; 50 dp becomes 100 px at density 2.0. Null,
     * empty or single-space ids get the default picture, and any exception is only printed.
     */
    private void getUsersAvatar(String userId) {
        // configure rounded avatar imaging, check for null, get avatar and set it to view

        try {
            this.usersImage.setDrawAvailabilityShape("circle");
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getApplicationContext().getResources().getDisplayMetrics());
            String url;

            if (userId != null && !userId.equals("") && !userId.equals(" ")) {
                url = RestApi.getInstance().getPhotoUrl(userId, userId, size, size);
                Picasso.with(VoipActivity.this).load(url).into(usersImage);
            } else {
                Picasso.with(this).load(R.drawable.default_profile_picture).into(usersImage);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
