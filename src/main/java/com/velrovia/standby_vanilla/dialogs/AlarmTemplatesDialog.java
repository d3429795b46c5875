/*
 * Fetches alarm presets from the REST API on a worker thread, shows them sorted by name in a
 * single-choice dialog, and turns the user's choice into an alarm. Creating an instance shows a
 * progress dialog at once, and the fetch path dismisses it on success or failure. The list dialog
 * counts down on its send button, and a default silent alarm is posted on the event bus if send is
 * pressed or the countdown ends while the dialog is showing. Picking a preset either opens
 * AlarmTemplatesAdditionalInfoDialog for details or posts the preset alarm directly, after which
 * openVoipScreen may start VoipActivity depending on settings and preset flags.
 */
package com.velrovia.standby_vanilla.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.app.StandByApplication;
import com.velrovia.standby_vanilla.app.VoipActivity;
import com.velrovia.standby_vanilla.backend_entities.incident.AlarmConfiguration;
import com.velrovia.standby_vanilla.events.TriggerAlarmPresetByIdEvent;
import com.velrovia.standby_vanilla.events.TriggerSilentAlarmEvent;
import com.velrovia.standby_vanilla.rest.RestApi;
import com.velrovia.standby_vanilla.util.AppSettings;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.CheckPermissions;
import com.velrovia.standby_vanilla.util.EasyTracker;
import com.velrovia.standby_vanilla.util.RequestPermissions;
import com.velrovia.standby_vanilla.util.Settings;
import com.velrovia.standby_vanilla.util.StringsPair;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit.RetrofitError;

/**
 *  This class connects the User interface and app_config controlled behavior
 *  of the {@link AlarmTemplatesAdditionalInfoDialog} and {@link AlertDialog}
 *  classes to provide a comprehensive alarm wizard.
 * This class manages callbacks and user data
 * */
public class AlarmTemplatesDialog {
    private Activity activity;
    private Context context;
    private AppSettings appSettings;
    private SharedPreferences prefs;
    private ProgressDialog progressDialog;
    /**
     * Created in the list dialog's OnShowListener; the button handlers cancel it, relying on the
     * dialog having been shown before any button can be pressed.
     */
    private CountDownTimer countDownTimerAlarmListDialog;
    /**
     * Countdown length in seconds, read from the mobile_alarm_trigger_delay setting, falling back
     * to 10 when that value does not parse as an integer.
     */
    private int secondsOfThinkingTimePreselectAlarmDialog;
    /**
     * hasGroupCallEnabled and isReceiverIncludedInAlarm start false and are set only from the
     * preset the user picks; openVoipScreen reads both.
     */
    private boolean hasGroupCallEnabled;
    private boolean isReceiverIncludedInAlarm;
    private boolean isUserAbsent;
    private ViewGroup contentFrame;

    public AlarmTemplatesDialog(Context context) {
        this.context = context;
        // The context must be an Activity whose application is a StandByApplication, otherwise
        // these casts throw ClassCastException.
        this.activity = (Activity) context;
        appSettings = ((StandByApplication) activity.getApplication()).getAppSettings();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        hasGroupCallEnabled = false;
        isReceiverIncludedInAlarm = false;
        // Read once at construction, so a presence change made while the dialog is open is not
        // seen.
        isUserAbsent = prefs.getString("presence_local_state", "").equalsIgnoreCase(Settings.PRESENCE_STATES.NOT_PRESENT.toString());
        secondsOfThinkingTimePreselectAlarmDialog = 10;

        try {
            // This is essentially a cast and we just need to catch a number format exception
            secondsOfThinkingTimePreselectAlarmDialog = Integer.parseInt(appSettings.getStringSetting("mobile_alarm_trigger_delay"));
        } catch(NumberFormatException e){
            secondsOfThinkingTimePreselectAlarmDialog = 10;
        }

        // Indeterminate and shown immediately; it stays up until the presets load or the fetch
        // fails.
        progressDialog = ProgressDialog.show(context, activity.getString(R.string.loading_dialog_general), activity.getString(R.string.loading_dialog_please_wait), true);
    }

    /**
     * Loads the alarm preset list, retrying once after a reconnect on a 403 response
     * @param contentFrame * ViewGroup that contains indirectly all ui data
     * */
    public void onAlarmPresetsResponse(final ViewGroup contentFrame) {
        this.contentFrame = contentFrame;

        Thread thread = new Thread(() -> {
            // Allows at most two attempts. A 403 on the first try (counter 2 > 1) reconnects, and
            // --counter leaves 1, so the loop runs again. A second failure takes the else branch,
            // shows the error and sets counter to 0, and --counter then gives -1, ending the loop.
            // Success also sets 0 and exits.
            int counter = 2;

            do {
                try {
                    // Blocking network call, which is why this runs off the UI thread;
                    // setUpAdapter then posts the dialog back to the UI thread.
                    setUpAdapter(RestApi.getInstance().getStandByApi().getAlarmTemplates(true));
                    counter = 0;
                } catch (RetrofitError e) {
                    // Reconnect on 403
                    if(counter > 1 && e.getResponse() != null && e.getResponse().getStatus() == 403){
                        RestApi.getInstance().reconnect();
                    } else {
                        // Any non-403 error, a missing response, or a 403 on the retry ends here;
                        // Crouton and the dialog must be touched on the UI thread.
                        activity.runOnUiThread(() -> {
                            Crouton.showText(activity, activity.getString(R.string.error_no_result),
                                    Style.ALERT, contentFrame);
                            progressDialog.dismiss();
                        });
                        counter = 0;
                    }
                }
            } while(--counter > 0);
        });
        thread.start();
    }

    private void setUpAdapter(Map<String, AlarmConfiguration> alarmPresetList) {
        final ArrayAdapter<StringsPair<Map.Entry<String, AlarmConfiguration>, String>> adapter = new ArrayAdapter<>(context, android.R.layout.select_dialog_singlechoice);
        StringsPair<Map.Entry<String, AlarmConfiguration>, String> listItem;

        // Each item keeps the whole map entry as first, so the click handler can recover both the
        // preset id (the key) and its configuration; second holds the name.
        for (Map.Entry<String, AlarmConfiguration> item : alarmPresetList.entrySet()) {
            listItem = new StringsPair<>(item, item.getValue().getName());
            adapter.add(listItem);
        }

        // String.compareTo is case-sensitive and compares code units, so for example "Zulu" sorts
        // before "alpha".
        adapter.sort((left, right) -> left.first.getValue().getName().compareTo(right.first.getValue().getName()));

        progressDialog.dismiss();
        // setUpAdapter runs on the worker thread, so the dialog itself is built on the UI thread.
        activity.runOnUiThread(() -> selectPresetAlarmDialog(adapter));
    }

    private void selectPresetAlarmDialog(final ArrayAdapter<StringsPair<Map.Entry<String, AlarmConfiguration>, String>> adapter) {
        // Show list of alarm preset
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.alarm_preset_title))
                // Add the buttons
                .setNegativeButton(android.R.string.cancel, (dialog1, id) -> {
                    // User cancelled the dialog
                    // First of all we cancel the counter dialog
                    countDownTimerAlarmListDialog.cancel();
                    // And then exit the to this dialog
                    dialog1.dismiss();
                })
                .setPositiveButton(context.getResources().getString(R.string.message_compose_btn_send), (dialog12, id) -> {
                    // Send triggers the default silent alarm, not a highlighted preset.
                    sendTheDefaultAlarmToBackend(context);
                    // First of all we cancel the counter dialog
                    countDownTimerAlarmListDialog.cancel();
                    // And then exit the to this dialog
                    dialog12.dismiss();
                })
                .setCancelable(false)
                .setIcon(R.drawable.ic_notifications_grey600_36dp)
                .setAdapter(adapter, (dialog13, which) -> {
                    // A preset tap has three outcomes. An absent user picking a preset that forces
                    // the user's presence location gets the details dialog in forced-location
                    // mode. Otherwise, if any of the text, audio or location add-on settings is
                    // on, the details dialog opens in normal mode once audio permission is held.
                    // With none of those settings on, the preset alarm is posted straight away.
                    if (adapter.getItem(which) != null) {
                        try {
                            StringsPair<Map.Entry<String, AlarmConfiguration>, String> pair = adapter.getItem(which);
                            final String alarmId = pair.first.getKey();
                            final String alarmName = pair.second;
                            final String alarmPresetDescription = pair.first.getValue().getText();
                            hasGroupCallEnabled = pair.first.getValue().getEnableGroupPhoneCallResponse();
                            isReceiverIncludedInAlarm = pair.first.getValue().getForceIncludeAlarmeeAsReceiver();
                            boolean forceGetUserLocation = pair.first.getValue().getForceSetCurrentUserPresenceLocationAsIncidentLocations();


                            if (isUserAbsent && forceGetUserLocation) {
                                final AlarmTemplatesAdditionalInfoDialog infoDialog = new AlarmTemplatesAdditionalInfoDialog(context, contentFrame, appSettings, this);
                                progressDialog.show();
                                // The progress dialog stays up for a fixed 500 ms before the
                                // details dialog replaces it; the Handler is created on the UI
                                // thread, so the callback runs there too.
                                new Handler().postDelayed(() -> {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                    Dialog alarmsDialog = infoDialog.createDetailsDialog(context, alarmName, alarmPresetDescription, alarmId, true);
                                    alarmsDialog.create();
                                    alarmsDialog.show();
                                }, 500);
                            } else {
                                boolean askForDetails = appSettings.getBoolSetting("app_alarm_button__add_text") || appSettings.getBoolSetting("app_alarm_button__add_audio") || appSettings.getBoolSetting("app_alarm_button__add_locations");
                                if (askForDetails) {
                                    if (CheckPermissions.checkAudioPermissions(activity)) {
                                        final AlarmTemplatesAdditionalInfoDialog infoDialog = new AlarmTemplatesAdditionalInfoDialog(context, contentFrame, appSettings, this);
                                        progressDialog.show();
                                        new Handler().postDelayed(() -> {
                                            if (progressDialog != null) {
                                                progressDialog.dismiss();
                                            }
                                            Dialog alarmsDialog = infoDialog.createDetailsDialog(context, alarmName, alarmPresetDescription, alarmId, false);
                                            alarmsDialog.create();
                                            alarmsDialog.show();
                                        }, 500);
                                    } else {
                                        // Without permission only the request is made, and the
                                        // list dialog is still dismissed below, so the wizard has
                                        // to be opened again after the permission is granted.
                                        RequestPermissions.requestAudioPermission(activity);
                                    }
                                } else {
                                    // Posts the chosen preset's id on the bus, then possibly opens
                                    // the call screen.
                                    BusProvider.getBus().post(new TriggerAlarmPresetByIdEvent(alarmId));
                                    openVoipScreen();
                                }
                            }
                        } catch (Exception e) {
                            // Failures while reading the preset or opening the dialogs go to
                            // Crashlytics and are not shown to the user; the list dialog closes
                            // either way.
                            e.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                    // First of all we cancel the counter dialog
                    countDownTimerAlarmListDialog.cancel();
                    // And then exit the to this dialog
                    dialog13.dismiss();
                });
        // Create the AlertDialog
        final AlertDialog dialog = builder.create();

        // Count down on the send button and send the default alarm when the time runs out
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            // With the default of 10 seconds this is 10,000 ms.
            private final int AUTO_DISMISS_MILLIS = secondsOfThinkingTimePreselectAlarmDialog * 1000;

            @Override
            public void onShow(final DialogInterface dialog1) {
                final android.widget.Button defaultButton = ((AlertDialog) dialog1).getButton(AlertDialog.BUTTON_POSITIVE);
                final CharSequence positiveButtonText = defaultButton.getText();
                // Ticks every 100 ms, and the label shows whole seconds left plus one. At 9,950 ms
                // toSeconds gives 9, so the button shows its text followed by (10) until less than
                // 9,000 ms remain.
                countDownTimerAlarmListDialog = new CountDownTimer(AUTO_DISMISS_MILLIS, 100) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        defaultButton.setText(String.format(
                                Locale.getDefault(),
                                "%s (%d)",
                                positiveButtonText,
                                TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1
                        ));
                    }

                    @Override
                    public void onFinish() {
                        // If the user has already closed the dialog, a timer that finishes late
                        // sends nothing.
                        if (((AlertDialog) dialog1).isShowing()) {
                            sendTheDefaultAlarmToBackend(context);
                            dialog1.dismiss();
                        }
                    }
                };
                countDownTimerAlarmListDialog.start();
            }
        });

        dialog.create();
        dialog.show();
    }

    /**
     * Records a tracking event, then posts a silent alarm whose tag names this dialog's countdown
     * as the source.
     */
    private void sendTheDefaultAlarmToBackend(Context context) {
        EasyTracker.getTracker(context).sendEvent("AlarmByPresetId", "Send", "CountDownTimer", null);
        BusProvider.getBus().post(new TriggerSilentAlarmEvent("AlarmTemplatesDialog_countdowntimer"));
        openVoipScreen();
    }

    /**
     * Starts VoipActivity only when both VoIP settings are on and the picked preset enables group
     * calls without forcing the alarmee in as a receiver. On the default-alarm path the flags keep
     * their constructor value of false unless a preset was picked earlier on this instance, so
     * that path normally does not open the call screen.
     */
    void openVoipScreen() {
        if (appSettings.getBoolSetting("app_voip__can_call_voip")) {
            if (appSettings.getBoolSetting("app_alarm__voip_redirection")) {
                if (hasGroupCallEnabled && !isReceiverIncludedInAlarm) {
                    activity.startActivity(new Intent(context, VoipActivity.class));
                }
            }
        }
    }

}
