/*
 * Shows an incoming alarm full screen over the lock screen, fills its views from the launching
 * intent's extras, and plays a priority-dependent alarm sound with vibration until the user
 * reacts. checkIncomingIntent runs from both onCreate and onNewIntent: it sets up the views,
 * starts vibration and sound, sends a 'read' status on a background thread, and wires the accept,
 * reject, call and recording controls. Button clicks post an IncidentResponseEvent on the Otto
 * bus. The subscriber incidentResponseSet then waits for the matching response and either starts a
 * call or opens MainActivity, then finishes. The sound state (mediaPlayer, am, audioStream,
 * originalVolume, forceStop) is shared between doAlarmSound and the stop paths, and every forced
 * stop goes through forceStopAudio and postStopAlarmAudio.
 */
package com.velrovia.standby_vanilla.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.events.IncidentResponseEvent;
import com.velrovia.standby_vanilla.events.StandByAppEvent;
import com.velrovia.standby_vanilla.events.logevents.AlarmingAppLogEvent;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.runnables.IncidentResponseSetRunnable;
import com.velrovia.standby_vanilla.util.AlarmVibrator;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.CheckPermissions;
import com.velrovia.standby_vanilla.util.EasyTracker;
import com.velrovia.standby_vanilla.util.RequestPermissions;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class IncomingAlarmActivity extends AppCompatActivity {

    private static final String TAG = IncomingAlarmActivity.class.getName();
    private Button btnAccept;
    private Button btnReject;
    private Button startGroupCallBtn;
    private ImageView playRecording;
    private TextView stopAudioTextView;
    private LinearLayout btnsContainer;
    private LinearLayout startGroupCallContainer;
    /**
     * Player for the looping alarm sound. doAlarmSound releases the old one and creates a new one
     * for each alarm, and forceStopAudio or the end of the loop releases it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Player for the alarm's attached recording, kept apart from the alarm sound. startPlaying
     * releases the previous one before replacing it, and onDestroy releases it and sets it to
     * null.
     */
    private MediaPlayer recordingPlayer;

    SharedPreferences prefs;

    private AudioManager am;
    private AppSettings appSettings;
    private AudioManager.OnAudioFocusChangeListener afChangeListener;
    /**
     * Room id handed to VoipActivity. When the intent carries an incidentId, checkIncomingIntent
     * overwrites it with either the voipRoomId extra or the stored user domain id.
     */
    String voipId = "user_domain_id";
    /**
     * -1 means no volume is stored. The first doAlarmSound call stores the stream's volume here,
     * and postStopAlarmAudio writes it back and returns the field to -1.
     */
    private int originalVolume = -1;
    /**
     * True only while forceStopAudio runs, so the completion and seek listeners do not restart
     * playback.
     */
    private boolean forceStop = false;
    /**
     * Starts on the ring stream and is only ever switched to the alarm stream, so once the
     * when-muted setting applies, later alarms in this instance also use the alarm stream.
     */
    private int audioStream = AudioManager.STREAM_RING;
    /**
     * Non-null only after the call button is pressed. incidentResponseSet uses it to choose
     * between calling and opening the alarm details.
     */
    private String startCallToNumberAfterSendingResponse = null;

    /**
     * doAlarmSound fills these from preferences, and the log event at the end of
     * checkIncomingIntent copies them. For that reason the sound must be started before that event
     * is built.
     */
    int volume;
    boolean soundEnabled, soundWhenMutedEnabled, hasGroupCall;
    String alarmSound;

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Show the alarm on top of the lock screen and wake the device
        int flags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD     |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED     |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

        getWindow().addFlags(flags);

        // Registered before the views exist, so responses for this activity reach
        // incidentResponseSet. The matching unregister is in onDestroy.
        BusProvider.getBus().register(this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        setContentView(R.layout.incoming_alarm_activity);

        LinearLayout view = findViewById(R.id.view);

        // Must be set before checkIncomingIntent, which reads the VoIP channel setting from it.
        appSettings = ((StandByApplication)getApplication()).getAppSettings();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // These views are looked up before checkIncomingIntent because it changes their visibility
        // and attaches their listeners.
        btnsContainer = (LinearLayout) findViewById(R.id.message_alert_buttons_shown);
        btnAccept = (Button) findViewById(R.id.message_alert_item_btn_yes);
        btnReject = (Button) findViewById(R.id.message_alert_item_btn_no);
        startGroupCallContainer = (LinearLayout) findViewById(R.id.call_request_container);
        startGroupCallBtn = (Button) findViewById(R.id.call_request_btn);
        stopAudioTextView = (TextView) findViewById(R.id.explain);
        playRecording = (ImageView) findViewById(R.id.alarm_details_play_recording);

        // onNewIntent repeats this for alarms delivered to an instance that is already running.
        checkIncomingIntent(getIntent());

        // A touch on the root layout silences sound and vibration. Returning false leaves the
        // event unconsumed.
        view.setOnTouchListener((v, event) -> {
            Log.w(TAG, "[Touch] Cancel notification sound");
            forceStopAudio();
            forceStopVibrate();
            return false;
        });

        BusProvider.getBus().post(new StandByAppEvent("incoming_alarm", ""));
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed Called");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Clears all items each time the menu is prepared, so the alarm screen shows no options.
        menu.clear();

        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new alarm restarts vibration and sound (doAlarmSound releases the earlier player) and
        // rebinds the buttons to the new incident id.
        checkIncomingIntent(intent);
    }

    /**
     * The activity stays open here. It closes only when an IncidentResponseSetRunnable.Response
     * arrives on the bus. The log text becomes, for example, "User accepted the incoming alarm"
     * when willCome is true.
     */
    private void sendIncidentResponse(String incidentId, boolean willCome) {
        BusProvider.getBus().post(new IncidentResponseEvent(incidentId, willCome));
        BusProvider.getBus().post(new AlarmingAppLogEvent()
                .setAlarmId(incidentId)
                .setText(String.format("User %s the incoming alarm", willCome ? "accepted" : "rejected") )
        );
    }

    @Subscribe
    public void incidentResponseSet(IncidentResponseSetRunnable.Response response) {
        if(startCallToNumberAfterSendingResponse != null) {
            doStartGroupCall(startCallToNumberAfterSendingResponse);
            finish();
        } else {
            Log.w(TAG, "incidentResponseSet, navigating to AlarmDetailsActivity");
            Intent myIntent = new Intent(this, MainActivity.class);
            // The incident id comes from the response, not from the intent extras.
            myIntent.putExtra("incident_id", response.getIncidentId());
            myIntent.putExtra("navigate_to", "page_alarm_details");
            startActivity(myIntent);
            finish();
        }
    }

    /**
     * Does nothing when the intent or its extras are null, so no sound, vibration or log event
     * follows. Missing extras keep the defaults: priority 1, audio "No audio", and empty strings
     * elsewhere.
     */
    private void checkIncomingIntent(Intent intent) {
        Log.w("IncomingAlarm", "checkIncomingIntent");
        String incidentId = "";
        String alarmInfoText = "";
        String alarmAudio = "No audio";
        String alarmSender  = "";
        String alarmMessage = "";
        String alarmLocation = "";
        int alarmPriority = 1;

        if (intent != null) {
            if (intent.getExtras() != null) {
                Bundle extras = intent.getExtras();

                if (extras.containsKey("priority")) {
                    alarmInfoText += "PRIO " + extras.get("priority");
                    // The priority extra must be stored as an Integer for this cast to work. For
                    // example, priority 2 with sender "Dispatch" gives the info text "PRIO
                    // 2\nDispatch".
                    alarmPriority = (int) extras.get("priority");
                }

                if (extras.containsKey("sender")) {
                    alarmInfoText += "\n" + extras.getString("sender");
                    alarmSender = extras.getString("sender");
                }

                // The info view is updated only when a priority or sender was present, so
                // otherwise it keeps its layout text.
                if (alarmInfoText.equals("") == false) {
                    TextView info = (TextView) findViewById(R.id.alarm_info);
                    info.setText(alarmInfoText);
                }

                if (extras.containsKey("message")) {
                    alarmMessage = extras.getString("message");

                    if (alarmMessage != null) {
                        if (alarmMessage.toLowerCase().contains("[protocol]") || alarmMessage.toLowerCase().contains("[image]") || alarmMessage.toLowerCase().contains("[link]") || alarmMessage.toLowerCase().contains("[url]")) {
                            Log.w("IncomingAlarm", "Remove URL's from alarm text");
                            alarmMessage = alarmMessage.replaceAll("\\(?\\b(http://|https://|www[.])[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]", "");
                        }
                    }

                    // Set even when the extra holds null.
                    TextView message = (TextView) findViewById(R.id.alarm_info_message);
                    message.setText(alarmMessage);
                }

                if (extras.containsKey("location")) {
                    alarmLocation = extras.getString("location");
                    TextView location = (TextView) findViewById(R.id.alarm_info_location);
                    location.setText(alarmLocation);
                }

                // Vibration and sound start for any intent with extras, whether or not it has an
                // incidentId.
                doVibrate(alarmPriority);
                doAlarmSound(alarmPriority);

                // Both copies lose the priority, so processing the same intent again falls back to
                // priority 1. extras was read earlier, so the checks below are not affected.
                getIntent().removeExtra("priority");
                intent.removeExtra("priority");

                if (extras.containsKey("incidentId")) {
                    incidentId = extras.getString("incidentId");
                    final String incidentIdFinal = incidentId;

                    // The REST call runs on its own thread because Android does not allow network
                    // access on the main thread. A failure is logged and reported but not retried.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                Log.w("IncidentResponseStatus", "START - Sending 'read' status to backend for incident: " +incidentIdFinal);
                                RestApi.getInstance().getStandByApi().updateAlarmResponseStatus(incidentIdFinal, "read");
                                Log.w("IncidentResponseStatus", "END - Did send 'read' status to backend for incident: " +incidentIdFinal);
                            } catch (Exception e) {
                                Log.w("IncidentResponseStatus", "EXCEPTION - Failed to send 'read' status to backend for incident: " +incidentIdFinal);
                                e.printStackTrace();
                                FirebaseCrashlytics.getInstance().recordException(e);
                            }
                        }
                    }).start();


                    // Accept and reject are shown only for alarms that carry an incidentId.
                    btnsContainer.setVisibility(View.VISIBLE);

                    // Both listeners capture this intent's id, and a later intent replaces them.
                    btnAccept.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            sendIncidentResponse(incidentIdFinal, true);
                        }
                    });

                    btnReject.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            sendIncidentResponse(incidentIdFinal, false);
                        }
                    });


                    if (extras.containsKey("call")) {
                        Log.w("IncomingAlarm", "Show call button");
                        hasGroupCall = true;
                        // Called with an incidentId present, because a group call also sends an
                        // accept response first.
                        doShowStartGroupCall(extras.getString("call"), incidentIdFinal);
                    }

                    if (extras.containsKey("audio")) {
                        Log.w("IncomingAlarm", "Has audio");
                        final String audio = extras.getString("audio");
                        alarmAudio = extras.getString("audio");
                        // The play control is shown only for a non-empty value that does not end
                        // in "/". For example, "rec/" stays hidden and "rec/a.mp3" is shown.
                        if (audio != null && !audio.equals("") && !audio.substring(audio.length() - 1).equals("/")) {
                            playRecording.setVisibility(View.VISIBLE);
                            playRecording.setOnClickListener(v -> {
                                // The icon switches to stop here, and startPlaying's timer
                                // switches it back after the recording's duration.
                                runOnUiThread(() -> playRecording.setImageResource(R.drawable.ic_media_stop_24dp));
                                startPlaying(audio);
                            });
                        }
                    }

                    // The per-alarm room is used only when the channel list setting is on and the
                    // extra exists. Otherwise the stored user domain id is used, with "foobar"
                    // when nothing is stored.
                    if (appSettings.getBoolSetting("app_voip__show_channels_list") && extras.containsKey("voipRoomId")) {
                        Log.w("IncomingAlarm","Has conference call voIP id");
                        voipId = extras.getString("voipRoomId");
                    } else {
                        voipId = prefs.getString("user_domain_id", "foobar");
                    }
                }

                // Built after doAlarmSound, so the sound fields describe this alarm. When sound is
                // disabled, alarmSound keeps whatever value it had before, which is null on the
                // first alarm.
                BusProvider.getBus().post(new AlarmingAppLogEvent()
                        .setAlarmPriority(alarmPriority)
                        .setAlarmAudio(alarmAudio)
                        .setAlarmSender(alarmSender)
                        .setAlarmMessage(alarmMessage)
                        .setAlarmLocation(alarmLocation)
                        .setAlarmId(incidentId)
                        .setAlarmSoundEnabled(soundEnabled)
                        .setAlarmSoundWhenMutedEnabled(soundWhenMutedEnabled)
                        .setAlarmVolume(volume)
                        .setAlarmSound(alarmSound)
                        .setHasGroupCall(hasGroupCall)
                        .setText("Incoming alarm! Alarm screen displayed on top of others!")
                );
            }
        }
    }

    /**
     * Silences the alarm sound and vibration first so the recording plays alone, then replaces any
     * earlier recording player. prepareAsync returns at once, and playback starts in the prepared
     * listener.
     */
    private void startPlaying(String audio) {
        forceStopAudio();
        forceStopVibrate();
        if (recordingPlayer != null) {
            recordingPlayer.release();
        }
        MediaPlayer mediaPlayer = new MediaPlayer();
        recordingPlayer = mediaPlayer;
        try {
            mediaPlayer.setDataSource(this, Uri.parse(audio));
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepareAsync();
            mediaPlayer.setOnPreparedListener(mp -> {
                mp.start();

                // The timer thread restores the play icon once the duration has passed, not when
                // playback actually completes. The icon change is posted through runOnUiThread
                // because views must be touched on the UI thread.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();
                        runOnUiThread(() -> playRecording.setImageResource(R.drawable.ic_media_play_24dp));
                    }
                }, mp.getDuration());
            });
        }  catch (IOException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void doVibrate(int priority) {
        // Vibration is on unless the preference is explicitly false. The shared AlarmVibrator
        // singleton receives this activity as its context.
        if (prefs.getBoolean(getResources().getString(R.string.setting_alarm_vibrate_key), true) == false) {
            return;
        }

        try {
            AlarmVibrator v = AlarmVibrator.getInstance();
            v.setContext(this);
            v.vibrate(AlarmVibrator.VibratePatterns.ALARM_INCOMING);
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    private void doAlarmSound() {
        // Uses the priority 1 sound, fallback and loop settings.
        doAlarmSound(1);
    }

    /**
     * Reads the sound settings, picks a stream, raises its volume, requests audio focus, resolves
     * the sound URI for the priority, prepares the player with one fallback, then plays it
     * loopTotal times.
     */
    private void doAlarmSound(int priority) {
        Toast.makeText(this, "Alarm!", Toast.LENGTH_SHORT).show();

        am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

        // The alarm stream's maximum is the default volume even when playback ends up on the ring
        // stream.
        int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // These are read before the enabled check so the log event reports them even when sound is
        // off.
        soundEnabled = prefs.getBoolean(getResources().getString(R.string.setting_alarm_sounds_key), true);
        soundWhenMutedEnabled = prefs.getBoolean(getResources().getString(R.string.setting_alarm_when_muted_key), true);
        volume = prefs.getInt(getResources().getString(R.string.setting_alarm_volume_key), maxVolume);

        if (!soundEnabled) {
            return;
        }

        if (soundWhenMutedEnabled) {
            // Playback then follows the alarm volume instead of the ringer volume.
            audioStream = AudioManager.STREAM_ALARM;
        }

        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(audioStream);


        // A second alarm arriving before postStopAlarmAudio resets the field keeps the pre-alarm
        // volume, instead of storing the already raised one.
        if (originalVolume == -1) {
            originalVolume = am.getStreamVolume(audioStream);
            Log.w(TAG, "[MP] Original audio volume stored: " + originalVolume);
        } else {
            Log.w(TAG, "[MP] Original audio volume stored value kept at: " + originalVolume);
        }

        // The alarm stream is always raised. The ring stream is raised only if it was above 0, so
        // a ringer set to 0 stays at 0.
        if (audioStream == AudioManager.STREAM_ALARM || (audioStream == AudioManager.STREAM_RING && originalVolume > 0)) {
            Log.w(TAG, "[MP] Audio volume during alarm set to: " + volume);
            am.setStreamVolume(audioStream, volume, 0);
        }

        // When focus comes back and the player is not playing, it is prepared and started again.
        afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                Log.w(TAG, "[MP] Focus change: " + focusChange);
                if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    boolean isPlaying = false;
                    try {
                        isPlaying = ((mediaPlayer != null) && mediaPlayer.isPlaying());
                    } catch (Exception e) {
                        e.printStackTrace();
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }

                    if (mediaPlayer != null && isPlaying == false) {
                        Log.w(TAG, "[MP] AUDIOFOCUS_GAIN: Starting media player");
                        try {
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                        } catch (Exception e) {
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
            }
        };

        // If exclusive transient focus is refused, plain transient focus is requested. Playback
        // goes ahead whatever the second result is.
        int result = am.requestAudioFocus(afChangeListener, audioStream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
        Log.w(TAG, "[MP] Request audio focus result: " + result);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) {
            result = am.requestAudioFocus(afChangeListener, audioStream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            Log.w(TAG, "[MP] Request audio focus attempt 2 result: " + result);
        }

        int loopTotal;
        Uri notification;

        // A stored sound preference wins. The fallback is the bundled "whoop" resource for
        // priority 1, the system alarm tone for 2, and the system notification tone for any other
        // value. The loop count defaults to 2, and a non-numeric preference such as "abc" also
        // leaves 2.
        if (priority == 1) {
            alarmSound = prefs.getString(getResources().getString(R.string.setting_alarm_sound_file_key), null);

            if (alarmSound != null) {
                notification = Uri.parse(alarmSound);
            } else {
                notification = Uri.parse("android.resource://" + getPackageName() + "/raw/whoop");
                alarmSound = "android.resource://" + getPackageName() + "/raw/whoop";
            }

            loopTotal = 2;
            try {
                loopTotal = Integer.parseInt(prefs.getString(getResources().getString(R.string.setting_alarm_sound_loop_key), "2"));
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else if (priority == 2) {
            alarmSound = prefs.getString(getResources().getString(R.string.setting_alarm_sound_file_key_prio_2), null);

            if (alarmSound != null) {
                notification = Uri.parse(alarmSound);
            } else {
                notification = Settings.System.DEFAULT_ALARM_ALERT_URI;
                alarmSound = notification.toString();
            }

            loopTotal = 2;
            try {
                loopTotal = Integer.parseInt(prefs.getString(getResources().getString(R.string.setting_alarm_sound_loop_key_prio_3), "2"));
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        } else {
            alarmSound = prefs.getString(getResources().getString(R.string.setting_alarm_sound_file_key_prio_3), null);

            if (alarmSound != null) {
                notification = Uri.parse(alarmSound);
            } else {
                notification = Settings.System.DEFAULT_NOTIFICATION_URI;
                alarmSound = notification.toString();
            }

            loopTotal = 2;
            try {
                loopTotal = Integer.parseInt(prefs.getString(getResources().getString(R.string.setting_alarm_sound_loop_key_prio_3), "2"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        Log.w(TAG, "[MP] Going to play notification sound: " + notification);

        try {
            // Prepared synchronously. If the chosen URI fails, the catch retries once with the
            // priority's default URI. If that also fails, the method returns and nothing is
            // played.
            mediaPlayer.reset();

            mediaPlayer.setDataSource(getBaseContext(), notification);

            mediaPlayer.prepare();

        } catch (Exception e) {
            try {
                FirebaseCrashlytics.getInstance().recordException(e);
                BusProvider.getBus().post(new AlarmingAppLogEvent().setText("[MP] Unable to play audio do to exception: " + e.getMessage() + ", it will use priority " + priority + "alarm default sound instead"));

                // Fall back to the default sound of this priority
                if (priority == 1) {
                    notification = Uri.parse("android.resource://" + getPackageName() + "/raw/whoop");
                } else if (priority == 2) {
                    notification = Settings.System.DEFAULT_ALARM_ALERT_URI;
                } else {
                    notification = Settings.System.DEFAULT_NOTIFICATION_URI;
                }

                mediaPlayer.reset();

                mediaPlayer.setDataSource(getBaseContext(), notification);

                mediaPlayer.prepare();
            } catch (Exception err) {
                Log.e(TAG, "[MP] Unable to play audio queue do to exception: " + err.getMessage(), err);
                FirebaseCrashlytics.getInstance().recordException(err);
                BusProvider.getBus().post(new AlarmingAppLogEvent().setText("[MP] Unable to play audio queue do to exception: " + err.getMessage()));

                return;
            }
        }

        try {
            Log.w(TAG, "[MP] Loop: First");
            // Cleared before starting, so a stop from an earlier alarm cannot block this one.
            forceStop = false;
            mediaPlayer.start();
            final int loops = loopTotal;
            // Replay the sound until the configured number of loops is reached
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                // i counts the plays started so far. With loops = 3: the first completion sees 1 <
                // 3 and replays (i becomes 2), the second sees 2 < 3 and replays (i becomes 3),
                // and the third sees 3 < 3 and stops, giving three plays. A loops value of 0 or 1
                // plays once.
                int i = 1;
                int count = loops;

                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    if (i < count && !forceStop) {
                        Log.w(TAG, "[MP] Loop: " + i);
                        // Playback resumes from the seek-complete callback, so it restarts from
                        // position 0. The callback then removes itself.
                        mediaPlayer.pause();
                        mediaPlayer.seekTo(0);
                        mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                            public void onSeekComplete(MediaPlayer mp) {
                                // Checked again because a forced stop can arrive while the seek is
                                // still pending.
                                if (!forceStop) {
                                    mp.start();
                                }
                                i++;
                                mp.setOnSeekCompleteListener(null);
                            }
                        });
                    } else {
                        Log.w(TAG, "[MP] Loop: Done (" + i + ")");
                        // After the last play the volume is restored and audio focus is released.
                        mediaPlayer.release();
                        postStopAlarmAudio();
                    }
                }
            });
        } catch (Exception err) {
            Log.e(TAG, "[MP] Unable to play audio queue do to exception: " + err.getMessage(), err);
            FirebaseCrashlytics.getInstance().recordException(err);
            BusProvider.getBus().post(new AlarmingAppLogEvent().setText("[MP] Unable to play audio queue do to exception: " + err.getMessage()));
        }
    }

    /**
     * Runs both when looping ends and on a forced stop. A stored volume above 0, or 0 on the alarm
     * stream, is written back. Ending at -1 lets the next alarm store a fresh value.
     */
    private void postStopAlarmAudio() {
        Log.w(TAG, "Method postStopAlarmAudio");

        // This mirrors the raise condition in doAlarmSound: a ring stream that was stored at 0 was
        // never raised, so it is not written back. For example, a stored 5 on the ring stream sets
        // the ring volume back to 5.
        if (am != null && (originalVolume > 0 || (audioStream == AudioManager.STREAM_ALARM && originalVolume == 0))) {
            Log.w(TAG, "Restore audio volume to original (on alarm start): " + originalVolume);
            am.setStreamVolume(audioStream, originalVolume, 0);
            originalVolume = 0;
        }

        if (am != null && afChangeListener != null) {
            // Focus is abandoned with the same listener that requested it.
            am.abandonAudioFocus(afChangeListener);
        }

        originalVolume = -1;
    }

    private void doShowStartGroupCall(String phonenumber, String incidentId) {
        // Clears the pending number so a plain accept, before the call button is pressed, still
        // leads to the details page.
        startCallToNumberAfterSendingResponse = null;
        startGroupCallContainer.setVisibility(View.VISIBLE);
        startGroupCallBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                forceStopAudio();
                forceStopVibrate();
                startCallToNumberAfterSendingResponse = phonenumber;
                // The call itself starts only when the response event comes back to
                // incidentResponseSet.
                sendIncidentResponse(incidentId, true);
            }
        });
    }

    private void doStartGroupCall(String phonenumber) {
        Log.w(TAG, "doStartGroupCall");

        EasyTracker.getTracker(getApplicationContext()).sendEvent("Alarm", "GroupCall", "Started", null);
        try {
            // With VoIP enabled, the call goes to the voipId room. Otherwise a phone call is
            // placed to the given number. When the needed permission is missing, permission is
            // requested instead of starting the call.
            boolean canCallUsingVoIP = ((StandByApplication) getApplication()).getAppSettings().getBoolSetting("app_voip__can_call_voip");

            if (canCallUsingVoIP) {
                if (CheckPermissions.checkAudioPermissions(this)) {
                    Intent intent = new Intent(getBaseContext(), VoipActivity.class);
                    intent.putExtra("roomId", voipId);
                    startActivity(intent);
                } else {
                    RequestPermissions.requestAudioPermission(this);
                }
            } else {
                if (CheckPermissions.checkPhonePermissions(this)) {
                    doCall(phonenumber);
                } else {
                    RequestPermissions.requestPhonePermission(this);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @SuppressLint("MissingPermission")
    private void doCall(String phonenumber) {
        // ACTION_CALL dials directly and needs the phone permission, which doStartGroupCall checks
        // before calling this.
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        callIntent.setData(Uri.parse("tel:" + phonenumber));
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(callIntent);
    }

    private void navigateToAlerts() {
        // Opens MainActivity on the alerts page and closes this screen.
        Intent myIntent = new Intent(this, MainActivity.class);
        myIntent.putExtra("navigate_to", "page_alerts");
        startActivity(myIntent);
        finish();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.w(TAG, "onDestroy");

        // Stops sound and vibration and frees the recording player before unregistering, so
        // nothing keeps playing after the screen closes.
        forceStopAudio();
        forceStopVibrate();
        if (recordingPlayer != null) {
            recordingPlayer.release();
            recordingPlayer = null;
        }

        BusProvider.getBus().unregister(this);

        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.w(TAG, "onResume");
    }

    private void forceStopAudio() {
        if (mediaPlayer != null) {
            // Raised while the player is released and the volume is restored, so completion and
            // seek callbacks skip their restart.
            forceStop = true;
            mediaPlayer.release();
            postStopAlarmAudio();
            forceStop = false;
        }

        if (stopAudioTextView != null) {
            // Hides the explanation text once the sound has been silenced.
            stopAudioTextView.setVisibility(View.GONE);
        }
    }

    private void forceStopVibrate() {
        try {
            // Stops the shared AlarmVibrator. Failures are reported rather than thrown, so the
            // stop paths carry on.
            AlarmVibrator v = AlarmVibrator.getInstance();
            v.setContext(this);
            v.stopVibrate();
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
