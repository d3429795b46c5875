/*
 * Builds the details dialog shown before an alarm preset is sent, where the user can add a text
 * message, a press-and-hold voice recording and a location choice. The constructor reads countdown
 * lengths from the app settings and starts a background thread that fetches location names and
 * location groups. createDetailsDialog inflates and wires the views. Once the dialog is shown, a
 * countdown on the Send button sends automatically when it runs out, and most user interaction
 * cancels or restarts that countdown. Sending runs on a worker thread: it uploads any recording,
 * builds the location string or id, and posts the alarm, with one reconnect-and-retry after an
 * HTTP 403. The countdown field is only assigned in the show listener, and the spinner, text and
 * recording listeners all use it, so they rely on the dialog having been shown.
 */
package com.velrovia.standby_vanilla.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.model.AdditionalAlarmDataItem;
import com.velrovia.standby_vanilla.model.AdditionalDataForAlarm;
import com.velrovia.standby_vanilla.model.LocationGroups;
import com.velrovia.standby_vanilla.notifications.Notifications;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.rest.StandByRestService;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.EasyTracker;
import com.velrovia.standby_vanilla.views.LoginSpinner;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import retrofit.RetrofitError;
import retrofit.mime.TypedFile;

/**
 * Views, timers and the chosen location names are kept in fields because the anonymous listeners
 * and the send thread read them after createDetailsDialog has returned.
 */
public class AlarmTemplatesAdditionalInfoDialog {
    private Context context;
    private Activity activity;
    /**
     * Sorted major location names written by the loader thread; majorLocationAdapter later
     * reorders and extends this same list.
     */
    private ArrayList<String> majorLocations;
    /**
     * Location groups fetched alongside the names; an entry with a null parent name is treated as
     * a major location, and the others are matched to a major through their parent name.
     */
    private ArrayList<LocationGroups> allLocations;
    /**
     * Countdown that drives the Send button label and the automatic send; it is created in the
     * dialog's show listener.
     */
    private CountDownTimer countDownTimerDetailsDialog;
    private CountDownTimer countDownTimerRecording;
    /**
     * Path of the recording in the external cache directory; it stays null when that directory is
     * unavailable.
     */
    private String fileName;
    private MediaRecorder mediaRecorder;
    private Dialog detailsAlertDialog;
    private ImageView recIcon;
    private ImageView micIcon;
    private LoginSpinner minorLocationListSpinner;
    private LoginSpinner majorLocationListSpinner;
    /**
     * Seconds before the dialog sends on its own, 20 unless the setting parses to another number.
     */
    private int secondsOfThinkingTimeEditAlarmDialog;
    private MediaPlayer mediaPlayer = null;
    private Timer playButtonTimer;
    /**
     * Set by a successful stopRecording; while true, pressing the mic icon plays the recording
     * instead of recording again.
     */
    private boolean hasRecording = false;
    /**
     * Maximum recording length in milliseconds, also shown as the counter's starting text.
     */
    private long audioCountdown;
    private ViewGroup contentFrame;
    private TextView recordCounter;
    /**
     * Empty until a spinner selection is made; the send thread builds the location text from this
     * pair.
     */
    private String majorLocationName = "";
    private String minorLocationName = "";
    private final static String TAG = "AlarmPresetDialog";
    private AlarmTemplatesDialog alarmTemplatesDialog;
    private AppSettings appSettings;
    /**
     * When false, the alarm is sent with a null location field instead of a possibly empty string.
     */
    private boolean hasLocationsEnabled = true;
    private boolean hasAudioEnabled = true;
    /**
     * Both default to an empty string when no location is saved in the preferences, so the checks
     * against them never see null.
     */
    private String lastKnownMinor;
    private String lastKnownMajor;
    private SharedPreferences prefs;
    /**
     * Kept so the absent-user send path can join it before reading allLocations.
     */
    private Thread locationsLoader;


    /**
     * The context must be an Activity, because it is cast directly and used for the layout
     * inflater, UI-thread posts and the adapters.
     */
    public AlarmTemplatesAdditionalInfoDialog(Context context, ViewGroup contentFrame,
                                              AppSettings appSettings, AlarmTemplatesDialog alarmTemplatesDialog){

        this.context = context;
        this.activity = (Activity) context;
        this.contentFrame = contentFrame;
        this.appSettings = appSettings;
        this.alarmTemplatesDialog = alarmTemplatesDialog;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        initializeSettings(context);
    }

    /**
     * Reads settings, prepares the recording path and starts the location fetch, so the lists are
     * loading before any dialog is built.
     */
    private void initializeSettings(Context context){

        // A null or non-numeric setting makes parseInt throw NumberFormatException, which puts
        // back the default; for example "30" gives 30 seconds.
        secondsOfThinkingTimeEditAlarmDialog = 20;
        try {
            secondsOfThinkingTimeEditAlarmDialog = Integer.parseInt(
                    appSettings.getStringSetting("app_alarm_button__add_text_countdown"));
        } catch (NumberFormatException e) {
            secondsOfThinkingTimeEditAlarmDialog = 20;
        }
        audioCountdown = 15000;
        try {
            // The setting is in seconds and is stored in milliseconds, so "10" becomes 10000; a
            // null or non-numeric value falls back to 15000.
            audioCountdown = Long.parseLong(
                    appSettings.getStringSetting("app_alarm_button__add_audio_countdown")) * 1000;

        } catch (NumberFormatException e) {
            audioCountdown = 15000;
        }

        // AUDIO CODE
        fileName = null;
        try {
            // getExternalCacheDir can return null, which makes this line throw; the exception is
            // logged and fileName stays null.
            fileName = context.getExternalCacheDir().getAbsolutePath();
            fileName += "/audiorecordforalarm.mp3";
        } catch (NullPointerException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        mediaRecorder = null;

        // retrieve list of all major and minor locations
        locationsLoader = new Thread(() -> {
            majorLocations = getAllMajorLocations();
            allLocations = getAllLocations();
        });
        locationsLoader.start();


        //When using default location spinner on the alarm dialog
        lastKnownMinor = prefs.getString("presence_local_minor_location","");
        lastKnownMajor = prefs.getString("presence_local_location","");


    }


    /**
     * Inflates the details layout, sets up text, locations and audio according to the settings and
     * isUserAbsent, and returns an unshown dialog. The caller shows it, and showing it starts the
     * auto-send countdown.
     */
    @SuppressWarnings("ConstantConditions")
    Dialog createDetailsDialog(Context context, String title, String message,
                               String incidentId, boolean isUserAbsent) {

        LayoutInflater layoutInflaterAndroid = activity.getLayoutInflater();

        final View detailsView = layoutInflaterAndroid.inflate(R.layout
                .alarm_preset_dialog_layout, null);

        EditText editText = detailsView.findViewById(R.id.alarm_preset_edit_text);
        // setEditText returns the same view after setting input type, hint, size and the focus and
        // text listeners.
        editText = setEditText(context, editText);

        LinearLayout recLayout = detailsView.findViewById(R.id.alarm_preset_rec_layout);
        recIcon = detailsView.findViewById(R.id.alarm_dialog_rec_icon);
        micIcon = detailsView.findViewById(R.id.alarm_dialog_mic_icon);
        recordCounter  = detailsView.findViewById(R.id.alarm_dialog_record_time_text);

        // The counter starts at the full allowed length, for example 15000 ms shown as "00:15".
        recordCounter.setText(formatTime(audioCountdown));


        // layout for selecting locations
        LinearLayout locationsLayout = detailsView.findViewById(R.id.locations_selection_layout);
        TextView majorLocationTextLabel = detailsView.findViewById(R.id.major_location_selection_label);
        LinearLayout majorLocationLayout = detailsView.findViewById(R.id.major_locations_selection_layout);
        LinearLayout minorLocationLayout = detailsView.findViewById(R.id.minor_locations_selection_layout);
        majorLocationListSpinner =  detailsView.findViewById(R.id.major_location_selection_list);
        minorLocationListSpinner =  detailsView.findViewById(R.id.minor_location_selection_list);

        // Absent users get only a major-location picker whose selection stops the auto-send.
        // Otherwise the setting decides whether major and minor pickers appear.
        if(isUserAbsent){
            setupLocationsSelectorWhenUserIsAbsent(locationsLayout, minorLocationLayout, majorLocationTextLabel);

        } else {
            setupLocationsUi(locationsLayout, minorLocationLayout);
        }
        // setup audio recording
        setupRecordAudioUi(recLayout);

        // after retrieving user's setting for the UI, check field that should be hidden
        if(!appSettings.getBoolSetting("app_alarm_button__add_text")) editText.setVisibility(View.GONE);

        AlertDialog.Builder alertDialogBuilder = createDetailsDialogBuilder(context, title, message,
                incidentId, detailsView, editText, isUserAbsent);
        detailsAlertDialog = alertDialogBuilder.create();

        final EditText finalEditText = editText;

        // The timer is built here because the positive button only exists once the dialog is
        // shown.
        detailsAlertDialog.setOnShowListener(dialog -> {

            final int time = secondsOfThinkingTimeEditAlarmDialog * 1000;
            final Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
            // The original label is captured once, so each tick formats from it instead of
            // appending to the previous tick's text.
            final CharSequence positiveButtonText = button.getText();
            // Ticks every 100 ms so the second count on the button updates promptly.
            countDownTimerDetailsDialog = new CountDownTimer(time, 100) {

                @Override
                public void onTick(long millisUntilFinished) {

                    String prefix = "%s";
                    String postfix = " (%d)";
                    String textToShow = prefix + postfix;

                    // toSeconds truncates, so the added 1 makes 19999 ms show "(20)" and the last
                    // partial second show "(1)" rather than "(0)".
                    button.setText(String.format(Locale.getDefault(),
                            textToShow,
                            positiveButtonText,
                            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1));
                }

                @Override
                public void onFinish() {

                    // When time runs out, the dialog sends with whatever text is typed and then
                    // dismisses itself, just as the Send button does.
                    setupAlarmWithAdditionalData(incidentId, finalEditText.getText().toString(),
                            isUserAbsent);
                    dialog.dismiss();
                }

            };
            countDownTimerDetailsDialog.start();
        });
        return detailsAlertDialog;
    }

    // generate major location dropdown if user is absent
    // minor location layout is not needed
    private void setupLocationsSelectorWhenUserIsAbsent(LinearLayout majorLocationLayout,
                                                        LinearLayout minorLocationLayout,
                                                        TextView majorLocationTextLabel) {

        minorLocationLayout.setVisibility(View.INVISIBLE);
        majorLocationLayout.setVisibility(View.VISIBLE);

        String messageTextUserAbsent = context.getResources().getString(R.string.alarmscenario_absent_select_location_label_text);
        // The label resource is HTML, so it is parsed for formatting before display.
        majorLocationTextLabel.setText(Html.fromHtml(messageTextUserAbsent));

        setupMajorLocationsDropdown(majorLocationLayout, minorLocationLayout, true);
        hasLocationsEnabled = true;
    }

    // generate major location dropdown depending on configuration
    private void setupLocationsUi(LinearLayout majorLocationLayout, LinearLayout minorLocationLayout) {

        if(appSettings.getBoolSetting("app_alarm_button__add_locations")) {
            majorLocationLayout.setVisibility(View.VISIBLE);
            setupMajorLocationsDropdown(majorLocationLayout, minorLocationLayout, false);
            setupMinorLocationsDropdown(minorLocationLayout);
            hasLocationsEnabled = true;

        } else {
            majorLocationLayout.setVisibility(View.GONE);
            hasLocationsEnabled = false;

        }
    }

    /**
     * Fills the major spinner and preselects an entry. For absent users any selection cancels the
     * auto-send, so the user must press Send. Otherwise a selection restarts the countdown and
     * rebuilds the minor list.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupMajorLocationsDropdown(LinearLayout majorLocationLayout, LinearLayout minorLocationsLayout, boolean isUserAbsent) {

        // Null when the names have not loaded yet or only the "-(none)-" entry exists; in that
        // case the row is hidden further down.
        ArrayAdapter<String> majorLocationAdapter = majorLocationAdapter();

        try {
            if (majorLocationAdapter != null && majorLocationListSpinner != null) {
                majorLocationListSpinner.setAdapter(majorLocationAdapter);
                // lastKnownMajor defaults to "", not null, from the preference lookup.
                if (!lastKnownMajor.equals("") && !lastKnownMajor.isEmpty() ) {
                    if (majorLocationListSpinner.getItemAtPosition(0).equals(lastKnownMajor)) {
                        majorLocationListSpinner.setSelection(0);
                    } else {
                        majorLocationListSpinner.setSelection(majorLocationAdapter.getCount() - 1);
                    }
                } else {
                        majorLocationListSpinner.setSelection(majorLocationAdapter.getCount() - 1);
                }
                // Touching the spinner stops the auto-send while the user chooses. Returning false
                // lets the spinner still open its dropdown.
                majorLocationListSpinner.setOnTouchListener((v, event) -> {

                    // main spinner - countdown to send alarm timer is cancelled
                    // when selection already made and user wants to change it
                    if(!isUserAbsent)
                        countDownTimerDetailsDialog.cancel();


                    return false;
                });

                majorLocationListSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> arg0, final View v, int arg2, long arg3) {

                        // The send thread reads this name when the alarm goes out.
                        majorLocationName = arg0.getItemAtPosition(arg2).toString();

                        if(isUserAbsent) {
                            countDownTimerDetailsDialog.cancel();

                        } else {
                            countDownTimerDetailsDialog.start();
                            // A new major needs a new minor list, because the minor entries are
                            // filtered by majorLocationName.
                            setupMinorLocationsDropdown(minorLocationsLayout);
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {

                        if(isUserAbsent) {
                            countDownTimerDetailsDialog.cancel();
                        } else {
                            countDownTimerDetailsDialog.start();
                        }
                    }
                });

            } else {
                majorLocationLayout.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

    }

    /**
     * Rebuilds the minor spinner from the children of the current major name. Each selection
     * restarts the auto-send countdown.
     */
    private void setupMinorLocationsDropdown(LinearLayout minorLocationsLayout) {
        ArrayAdapter<String> minorLocationAdapter = minorLocationAdapter();

        // Without an adapter the row is hidden and minorLocationName is cleared, so a minor chosen
        // under a previous major is not sent.
        if (minorLocationAdapter != null) {
            minorLocationsLayout.setVisibility(View.VISIBLE);

            minorLocationListSpinner.setAdapter(minorLocationAdapter);

            // Same rule as the major spinner: a saved minor moved to index 0 is selected,
            // otherwise the trailing "-(none)-".
            if (!lastKnownMinor.equals("") && !lastKnownMinor.isEmpty() ) {
                if (minorLocationListSpinner.getItemAtPosition(0).equals(lastKnownMinor)) {
                    minorLocationListSpinner.setSelection(0);
                } else {
                    minorLocationListSpinner.setSelection(minorLocationAdapter.getCount() - 1);
                }
            } else {
                    minorLocationListSpinner.setSelection(minorLocationAdapter.getCount() - 1);
                }

            minorLocationListSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, final View v, int arg2, long arg3) {

                    minorLocationName = arg0.getItemAtPosition(arg2).toString();
                    countDownTimerDetailsDialog.start();

                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                    countDownTimerDetailsDialog.start();

                }
            });

        } else {
            minorLocationsLayout.setVisibility(View.GONE);
            minorLocationName = "";
        }

    }

    /**
     * Wires the mic icon as a press-and-hold recorder that becomes a play/stop button once a
     * recording exists. The counter text becomes a delete action.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupRecordAudioUi(LinearLayout recLayout) {

        if(appSettings.getBoolSetting("app_alarm_button__add_audio")){

            hasAudioEnabled = true;

            recordCounter.setOnClickListener(v -> {

                // The counter works as a delete button only while it shows the delete text set by
                // stopRecording, compared here against these two literal texts. Deleting resets
                // icons and counter and restarts the countdown; the file is not removed, and the
                // next recording writes to the same path.
                if(recordCounter.getText().equals("delete recording") ||
                        recordCounter.getText().equals("opname verwijderen")){

                    stopPlaying();

                    micIcon.setImageResource(R.drawable.voip_microphone_unpressed);
                    recIcon.setImageResource(R.drawable.btn_red_unpressed);
                    recIcon.setVisibility(View.INVISIBLE);
                    recordCounter.setTextColor(Color.DKGRAY);
                    recordCounter.setText(formatTime(audioCountdown));
                    countDownTimerDetailsDialog.cancel();
                    countDownTimerDetailsDialog.start();
                    hasRecording = false;
                }
            });

            // On press, plays an existing recording or starts a new one; on release or cancel,
            // ends a recording in progress.
            micIcon.setOnTouchListener((v, event) -> {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if(hasRecording) {
                        startPlaying();
                        // Playback holds the auto-send; the playback timer restarts the countdown
                        // when the clip ends.
                        countDownTimerDetailsDialog.cancel();

                    } else {

                        micIcon.setImageResource(R.drawable.voip_microphone_pressed);
                        countDownTimerDetailsDialog.cancel();

                        // Ticks once a second, and when audioCountdown ms have passed it stops the
                        // recording itself.
                        countDownTimerRecording = new CountDownTimer(audioCountdown, 1000) {

                            @Override
                            public void onTick(long millisUntilFinished) {

                                if (millisUntilFinished % 2 == 0) {
                                    recIcon.setVisibility(View.INVISIBLE);
                                    recIcon.animate().alpha(0f);

                                }
                                recordCounter.setText(formatTime(millisUntilFinished));
                                // The counter turns red for the last five seconds, for example at
                                // 4000 ms remaining.
                                if (millisUntilFinished >= 5000) {
                                    recordCounter.setTextColor(Color.DKGRAY);

                                } else {
                                    recordCounter.setTextColor(Color.RED);

                                }
                                recIcon.setVisibility(View.VISIBLE);
                                recIcon.animate().alpha(1.0f);
                            }

                            @Override
                            public void onFinish() {

                                stopRecording();
                            }
                        };

                        // Recording starts before the timer, so the first tick already reflects an
                        // active recorder.
                        startRecording();

                        countDownTimerRecording.start();

                    }
                } else if ((event.getAction() == MotionEvent.ACTION_UP) ||
                        (event.getAction() == MotionEvent.ACTION_CANCEL) ) {
                    // This branch is skipped in playback mode, and also after the timer has
                    // already finished the recording and set hasRecording. A quick tap reaches
                    // stopRecording with too little audio, whose exception is caught there and
                    // shown as a hint.
                    if(!hasRecording) {

                        micIcon.setImageResource(R.drawable.voip_microphone_unpressed);

                        countDownTimerDetailsDialog.start();
                        countDownTimerRecording.cancel();
                        recordCounter.setTextColor(Color.DKGRAY);
                        recIcon.setVisibility(View.INVISIBLE);
                        stopRecording();
                    }
                }
                // Consuming every event is what makes the matching up and cancel events reach this
                // listener.
                return true;
            });
        } else {
            recLayout.setVisibility(View.GONE);
            hasAudioEnabled = false;

        }
    }


    /**
     * Cancel stops playback and the countdown. Send reads the text at click time and starts the
     * send before dismissing. setCancelable(false) means only these two buttons or the timer close
     * the dialog.
     */
    private AlertDialog.Builder createDetailsDialogBuilder(Context context, String title, String message,
                                                           String incidentId, View detailsView, EditText editText, boolean isUserAbsent) {

        String send = context.getResources().getString(R.string.message_compose_btn_send);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {

                    stopPlaying();
                    countDownTimerDetailsDialog.cancel();
                    dialog.dismiss();
                })
                .setPositiveButton(send, (dialog, which) -> {

                    setupAlarmWithAdditionalData(incidentId, editText.getText().toString(),
                            isUserAbsent);
                    stopPlaying();
                    countDownTimerDetailsDialog.cancel();
                    dialog.dismiss();
                })
                .setCancelable(false)
                .setIcon(R.drawable.ic_notifications_grey600_36dp)
                .setView(detailsView);

        // A non-empty message is shown bold in quotes; otherwise two line breaks give the same top
        // spacing.
        if(message != null && !message.equals("")) {

            builder.setMessage(Html.fromHtml("<b> \"" + message + "\"</b><br><br>"));
        } else {
            //quick and dirty way to make same padding on top
            builder.setMessage(Html.fromHtml("<br><br>"));
        }
        return builder;
    }


    /**
     * Changes the shared majorLocations list itself, so the reordering and the appended "-(none)-"
     * entry remain in it after the call. Returns null when the list has not loaded, or holds only
     * the appended entry.
     */
    private ArrayAdapter<String> majorLocationAdapter() {
        if (majorLocations == null) return null;
        try {
            // move the last known major location to the top of the list
            if(!lastKnownMajor.equals("") && !lastKnownMajor.isEmpty() ) {
                // The copy is only searched; i ends at the last match. Example: [A, B, C] with
                // saved C gives i = 2, and after removal and insertion [C, A, B]. A saved name
                // that is not found is still inserted at the front.
                ArrayList<String> tempList = new ArrayList<>(majorLocations);
                int i = -1;
                for(int j=0; j< tempList.size(); j ++){
                    if(tempList.get(j).equals(lastKnownMajor)){
                        i = j;
                    }
                }
                if(i!= -1){
                    majorLocations.remove(i);
                }

                majorLocations.add(0, lastKnownMajor);

            }
            // "-(none)-" is always added last; the preselect logic relies on this when it selects
            // the last index.
            majorLocations.add("-(none)-");
        } catch (Exception e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // One entry after the append means there are no real locations, so null makes the caller
        // hide the major row.
        if (majorLocations != null && majorLocations.size() == 1) {
            // if not more than one location based on user setting, major locations not needed
            return null;
        } else {
            // Create the adapter for the spinner.
            ArrayAdapter<String> major = new ArrayAdapter<>(activity,
                    R.layout.server_spinner_item, majorLocations);

            major.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            return major;
        }
    }

    /**
     * Collects the names whose parent name equals the selected major and appends "-(none)-".
     * Returns null when allLocations is not loaded or the major has no children.
     */
    private ArrayAdapter<String> minorLocationAdapter() {
        ArrayList<String> minorLocationsForSelectedMajorLocation = new ArrayList<>();

        if(allLocations != null) {

            // find minor locations related to selected major location
            // build array list of minor locations
            // link minor locations to major when list is made

            for (LocationGroups location : allLocations) {

                if(majorLocationName != null) {
                    String parentName = location.getParent_name();
                    if(parentName != null && parentName.equals(majorLocationName)) {
                        minorLocationsForSelectedMajorLocation.add(location.getName());
                    }
                }

            }

            minorLocationsForSelectedMajorLocation.add("-(none)-");
            if (minorLocationsForSelectedMajorLocation.size() == 1) {
                // if not more than one location based on user setting, minor locations not needed
                return null;

            } else {
                try{
                    // The saved minor moves to the front only when it is among this major's
                    // children; unlike the major list, it is never inserted when missing. Example:
                    // [X, Y, -(none)-] with saved Y becomes [Y, X, -(none)-].
                    if(!majorLocationName.equals("-(none)-") && !lastKnownMinor.equals("") && !lastKnownMinor.isEmpty() ) {
                        int i = -1;
                        for(int j=0; j< minorLocationsForSelectedMajorLocation.size(); j ++){
                            if(minorLocationsForSelectedMajorLocation.get(j).equals(lastKnownMinor)){
                                i = j;
                            }
                        }
                        if(i!= -1){
                            minorLocationsForSelectedMajorLocation.remove(i);
                            minorLocationsForSelectedMajorLocation.add(0, lastKnownMinor);

                        }


                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e);
                }


                // Create the adapter for the spinner.
                ArrayAdapter<String> minor = new ArrayAdapter<>(activity,
                        R.layout.server_spinner_item, minorLocationsForSelectedMajorLocation);

                minor.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                return minor;
            }
        }
        // Reached only while allLocations is still null.
        return null;
    }

    // set fields for editText
    private EditText setEditText(Context context, EditText editText) {

        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setHint(context.getResources().getString(R.string.preset_alarm_additional_text_hint_message));
        // applyDimension turns 5 sp into pixels for the current display, and that number is then
        // used as an sp size; with a scaled density of 2 the text is set to 10 sp.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 5, context.getResources().getDisplayMetrics()));

        // Moves the dialog window to the top while the field has focus and back to the center when
        // focus leaves. The change is posted, so it runs on a later pass of the UI thread.
        editText.setOnFocusChangeListener((v, hasFocus) -> editText.post(() -> {
            try {
                if (hasFocus) {
                    detailsAlertDialog.getWindow().setGravity(Gravity.TOP);
                } else {
                    detailsAlertDialog.getWindow().setGravity(Gravity.CENTER);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);

            }
        }));
        // Every edit restarts the full auto-send countdown, so the alarm does not go out while the
        // user is typing.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                countDownTimerDetailsDialog.cancel();
                countDownTimerDetailsDialog.start();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return editText;
    }

    /**
     * Runs on a new thread because the upload, the optional join and the send all block. It builds
     * the location value, the audio and text items, then posts them together.
     */
    void setupAlarmWithAdditionalData(String incidentId, String message, boolean isUserAbsent) {

        new Thread(() -> {
            ArrayList<AdditionalAlarmDataItem> additionalInfo = new ArrayList<>();

            // this is set to user's selected locations
            // when user is absent no major and minor locations exist
            String locationsList;
            // Examples: both names "" or major "-(none)-" gives ""; major A with minor "" or
            // "-(none)-" gives "A"; A with B gives "A, B". Disabled locations give null.
            if(hasLocationsEnabled) {
                if ((majorLocationName.equals("") && minorLocationName.equals("")) ||
                        majorLocationName.equals("-(none)-")) {
                    locationsList = "";

                } else if(!minorLocationName.equals("-(none)-")) {
                    if (minorLocationName.equals("")) {
                        locationsList = majorLocationName;
                    } else {
                        locationsList = majorLocationName + ", " + minorLocationName;
                    }
                } else {
                    locationsList = majorLocationName;
                }
            } else {
                // if locations are not enabled by user
                locationsList = null;
            }
            // The upload comes first so its backend id can go into the items. A failed upload
            // leaves the id null, and the item is still added.
            if (hasRecording) {
                String audioIdAtBackend = sendRecordingToBackend(incidentId);
                AdditionalAlarmDataItem audioInfo = new AdditionalAlarmDataItem("audio", audioIdAtBackend);
                additionalInfo.add(audioInfo);
            }
            // An empty message adds no text item.
            if (!message.equals("")) {
                AdditionalAlarmDataItem textItem = new AdditionalAlarmDataItem("message", message);
                additionalInfo.add(textItem);
            }

            // if user is absent, find the id of the selected major location
            // and send it to the backend instead of the location names
            if(isUserAbsent){
                try {
                    // Waiting makes sure the loader has assigned allLocations. If interrupted, the
                    // flag is restored and the lookup still runs.
                    locationsLoader.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }

                // Only a top-level group whose name matches the chosen major replaces the name
                // with its id, and the last match wins. Without a match, locationsList keeps the
                // name string built above.
                for (LocationGroups location : allLocations) {

                    if(location.getParent_name() == null &&
                            location.getName().equals(majorLocationName)) {
                        locationsList = location.getId();

                    }
                }
            }

            // additional data for alarm (text and audio id )
            AdditionalAlarmDataItem[] items = additionalInfo.toArray(new AdditionalAlarmDataItem[0]);
            AdditionalDataForAlarm additionalDataForAlarm = new AdditionalDataForAlarm(items, locationsList);
            sendAlarmWithAdditionalTextAndAudio(incidentId, additionalDataForAlarm);

        }).start();
    }


    /**
     * Records from the microphone as MPEG-4 with AAC into fileName. If prepare fails, the recorder
     * is released and set to null, so the later stopRecording call throws NullPointerException,
     * which its RuntimeException catch handles.
     */
    private void startRecording() {
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(fileName);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

        try {
            mediaRecorder.prepare();
        } catch (IOException e) {
            Log.e(TAG, "media recorder prepare() failed");
            mediaRecorder.release();
            mediaRecorder = null;
            return;
        }

        mediaRecorder.start();
    }


    /**
     * On success, switches the UI to playback mode: play icon, delete icon, the delete text on the
     * counter, and hasRecording set. MediaRecorder.stop throws a RuntimeException when no valid
     * audio was captured; that case releases the recorder and shows the press-and-hold hint
     * instead.
     */
    private void stopRecording() {
        try {
            mediaRecorder.stop();
            mediaRecorder.release();
            mediaRecorder = null;
            recIcon.setVisibility(View.VISIBLE);
            recIcon.animate().alpha(1f);
            recIcon.setImageResource(R.drawable.ic_media_delete_forever_24dp);
            micIcon.setImageResource(R.drawable.ic_media_play_24dp);
            recordCounter.setText(R.string.preset_alarm_delete_recording_text);
            recordCounter.setTextColor(Color.RED);
            hasRecording = true;

        } catch (RuntimeException e) {
            if (mediaRecorder != null) {
                mediaRecorder.release();
                mediaRecorder = null;
            }
            Toast.makeText(context, "Press and hold to record", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Acts as a toggle: if a clip is already playing, stopPlaying ends it and nothing new starts.
     */
    private void startPlaying() {
        if (stopPlaying()) return;

        if (mediaPlayer != null) mediaPlayer.release();
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(fileName);
            mediaPlayer.prepare();
            mediaPlayer.start();
            // A Timer fires after the clip's duration in milliseconds to reset the icon, posted to
            // the UI thread, and to restart the auto-send countdown.
            playButtonTimer = new Timer();
            playButtonTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    activity.runOnUiThread(() -> micIcon.setImageResource(R.drawable.ic_media_play_24dp));
                    countDownTimerDetailsDialog.start();
                }
            }, mediaPlayer.getDuration());
            micIcon.setImageResource(R.drawable.ic_media_stop_24dp);

        } catch (IOException e) {
            Log.e(TAG, "media recorder prepare() failed");
        }
    }

    /**
     * Does something only while a clip is actually playing, and returns whether it stopped one; a
     * finished player is left for startPlaying to release.
     */
    private boolean stopPlaying() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.release();
            mediaPlayer = null;
            micIcon.setImageResource(R.drawable.ic_media_play_24dp);
            if (playButtonTimer != null) {
                playButtonTimer.cancel();
                playButtonTimer = null;
            }
            return true;
        }
        return false;
    }

    // helper to cast the java long to a readable timer text
    private String formatTime(long millis) {
        // This will convert the java long into an MM:SS format
        SimpleDateFormat sdf = new SimpleDateFormat("mm:ss", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

        return sdf.format(new Date(millis));
    }


    /**
     * Uploads the file at fileName as audio/mpeg, labelled with the incident id. The first string
     * of the response is taken as the recording's backend id.
     */
    private String sendRecordingToBackend(String incidentId) {
        String audioIdAtBackend = null;

        int i = 2;

        do {
            try {
                StandByRestService standByApi = RestApi.getInstance().getStandByApi();
                String mimeTypeAudio = "audio/mpeg";
                File audioRecordingToBeSend = new File(fileName);
                List<String> result = standByApi.uploadRecordedAudio(
                        new TypedFile(mimeTypeAudio, audioRecordingToBeSend),
                        "incident id: " + incidentId);

                audioIdAtBackend = result.get(0);
                i = 0;

            } catch (RetrofitError e) {
                // At most two attempts. Success sets i to 0, so --i ends the loop. A 403 on the
                // first attempt reconnects before the second try. Any other failure shows the
                // alert, ends the loop and leaves audioIdAtBackend null.
                if (i > 1 && e.getResponse() != null && e.getResponse().getStatus() == 403) {
                    RestApi.getInstance().reconnect();
                } else {
                    activity.runOnUiThread(() -> Crouton.showText(activity,
                            activity.getString(R.string.error_no_result),
                            Style.ALERT, contentFrame));
                    i = 0;
                }
            }
        } while (--i > 0);

        return audioIdAtBackend;
    }


    /**
     * Uses the same two-attempt loop as the upload. On failure it returns the empty starting list,
     * which leaves the major row hidden unless a saved major is inserted.
     */
    private ArrayList<String> getAllMajorLocations() {
        ArrayList<String> locations = new ArrayList<>();

        int i = 2;
        do {
            try {
                locations = (ArrayList<String>) RestApi.getInstance().getStandByApi().getPresenceLocations();
                // Sorted case-insensitively, so "beta" sorts before "Gamma".
                Collections.sort(locations, String.CASE_INSENSITIVE_ORDER);
                i = 0;

            } catch (RetrofitError e) {
                if (i > 1 && e.getResponse() != null && e.getResponse().getStatus() == 403) {
                    RestApi.getInstance().reconnect();
                } else {
                    activity.runOnUiThread(() -> Crouton.showText(activity,
                            activity.getString(R.string.error_no_result),
                            Style.ALERT, contentFrame));
                    i = 0;
                }
            }

        } while (--i > 0);

        return locations;
    }

    private ArrayList<LocationGroups> getAllLocations() {
        ArrayList<LocationGroups> locations = new ArrayList<>();

        int i = 2;
        do {
            try {
                LocationGroups[] locationGroups = RestApi.getInstance().getStandByApi().getLocationGroups();
                locations = new ArrayList<>(Arrays.asList(locationGroups));
                // Uses the natural ordering of LocationGroups, which therefore has to be
                // Comparable.
                Collections.sort(locations);
                i = 0;
            } catch (RetrofitError e) {
                if (i > 1 && e.getResponse() != null && e.getResponse().getStatus() == 403) {
                    RestApi.getInstance().reconnect();
                } else {
                    activity.runOnUiThread(() -> Crouton.showText(activity,
                            activity.getString(R.string.error_no_result),
                            Style.ALERT, contentFrame));
                    i = 0;
                }
            }
        } while (--i > 0);

        return locations;
    }

    /**
     * Records an analytics event, then posts the alarm with the same two-attempt loop. A non-empty
     * id list shows a success notification for the first id and opens the VoIP screen. A null or
     * empty list ends the loop without either.
     */
    private void sendAlarmWithAdditionalTextAndAudio(String alarmId, AdditionalDataForAlarm additionalDataForAlarm) {

        EasyTracker.getTracker(context).sendEvent("AlarmByPresetId", "Selected", alarmId, null);
        int i = 2;
        do {
            try {
                List<String> alarmIds = RestApi.getInstance().getStandByApi().sendAlarmWithPresetById(alarmId, additionalDataForAlarm);
                if ((alarmIds != null) && (!alarmIds.isEmpty())) {
                    String key = alarmIds.get(0);
                    Notifications.alarmSuccessfullySendNotification(context, key);
                    alarmTemplatesDialog.openVoipScreen();

                }
                i = 0;
            } catch (RetrofitError e) {

                if (i > 1 && e.getResponse() != null && e.getResponse().getStatus() == 403) {
                    RestApi.getInstance().reconnect();
                } else {
                    activity.runOnUiThread(() -> Crouton.showText(activity,
                            activity.getString(R.string.error_no_result),
                            Style.ALERT, contentFrame));
                    i = 0;
                }

            }
        } while (--i > 0);
    }
}
