/*
 * Hosts the alarm settings screen and reacts to each change of those settings. onCreate loads the
 * preference XML, registers for setting changes and resolves the alarm sound URI; onCreateView
 * then looks up the preferences and sets which sub-settings are enabled. onSharedPreferenceChanged
 * dispatches on the changed key to start or stop the button services, play a test alarm at the
 * chosen volume, show warnings or check the repeat count. The test sound uses a static MediaPlayer
 * and static volume fields shared with postStopAlarmAudio and forceStopAudio, which put back the
 * stream volume that was in place before the test.
 */
package com.velrovia.standby_vanilla.fragments.settings;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrovia.standby_vanilla.R;
import com.velrovia.standby_vanilla.app.MainActivity;
import com.velrovia.standby_vanilla.preferences.ExtraAlarmSoundPreference;
import com.velrovia.standby_vanilla.preferences.SeekBarPreference;
import com.velrovia.standby_vanilla.service.BluetoothAlarmButtonService;
import com.velrovia.standby_vanilla.service.MediaButtonMonitorService;
import com.velrovia.standby_vanilla.util.BusProvider;
import com.velrovia.standby_vanilla.util.EasyTracker;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

public class AlarmSettingsFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    private final static String TAG = AlarmSettingsFragment.class.getCanonicalName();

    /**
     * Sound played by the test alarm; set from the sound-file setting, or from the bundled raw
     * resource when that setting has no value.
     */
    private Uri _soundFileUri;
    private EditTextPreference _alarmSoundRepeatNum;
    private EditTextPreference _alarmSoundRepeatNumPrio2;
    private EditTextPreference _alarmSoundRepeatNumPrio3;
    private ExtraAlarmSoundPreference _alarmSound;
    private ExtraAlarmSoundPreference _alarmSoundPrio2;
    private ExtraAlarmSoundPreference _alarmSoundPrio3;
    private CheckBoxPreference _mutedSetting;
    private CheckBoxPreference _alarmSoundCheckBox;
    private SeekBarPreference _volume;
    /**
     * Stream volume captured before a test sound raises it; -1 means nothing is stored. Being
     * static, it and the two fields below are shared by every instance of this fragment and
     * outlive any one of them.
     */
    private static int originalVolume = -1;
    /**
     * Volume level last applied, used to skip a repeated request for the same level;
     * initPreferences seeds it with the saved setting.
     */
    private static int _storedVolumeLevel = -1;
    private static MediaPlayer _mediaPlayer = new MediaPlayer();
    private AudioManager _am;
    /**
     * Stream used for the test sound and its volume change; chosen on each volume change and
     * reused by postStopAlarmAudio so the volume is restored on the same stream.
     */
    private int audioStream = AudioManager.STREAM_RING;
    private BluetoothAlarmButtonService mBluetoothLeService;
    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered here and unregistered in onDestroy, so bus events reach this fragment for its
        // whole life.
        BusProvider.getBus().register(this);

        addPreferencesFromResource(R.xml.alarm_settings);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The listener is active before onCreateView looks up the preference fields, and every
        // change ends in processConditionalSettings, which reads those fields.
        prefs.registerOnSharedPreferenceChangeListener(this);
        // The URI is resolved once at creation; later changes of the sound-file key refresh it
        // through setSoundFileUriAfterChange.
        setSoundFileUri();

        _am = (AudioManager)getActivity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Records the sound change with the tracker, then re-reads the URI so the next test sound
     * plays the newly chosen file.
     */
    private void setSoundFileUriAfterChange() {
        // reset alarm sound uri that may be played after picking a new alarm sound
        EasyTracker.getTracker(getContext()).sendEvent("AlarmSettings", "ChangeSound", null, null);
        setSoundFileUri();
    }
    private void setSoundFileUri() {
        // reset alarm sound uri that may be played after picking a new alarm sound
        String soundFile =  prefs.getString(
                getResources().getString(R.string.setting_alarm_sound_file_key), null);
        if (soundFile != null) {
            _soundFileUri = Uri.parse(soundFile);
        } else {
            // fall back to the bundled default alarm sound
            _soundFileUri = Uri.parse("android.resource://"+getActivity().getPackageName()+"/raw/whoop");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // call helper functions to set up all aspects of this view
        initPreferences();
        // Runs after initPreferences because it reads the preference fields that initPreferences
        // fills in.
        processConditionalSettings();

        return v;
    }

    @Override
    public void onDestroy() {
        // stop listening for settings events and stop any test alarm sound
        BusProvider.getBus().unregister(this);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        // Stops any test sound still playing and puts back the original stream volume before the
        // fragment is gone.
        forceStopAudio();
        super.onDestroy();
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {

        // Each block below compares the key with one setting key; a key matching none of them only
        // reaches processConditionalSettings at the end.
        if (key.equals(getResources().getString(R.string.setting_alarm_with_button_key))) {
            Log.i(TAG, "Preference change: " + key);
            CheckBoxPreference p = (CheckBoxPreference) findPreference(key);
            if (p.isChecked()) {
                // Alarm with button activated by new setting
                Intent monitor_service = new Intent(getActivity(), MediaButtonMonitorService.class);
                Log.i(TAG, "startService(" + monitor_service + ")");
                getActivity().startService(monitor_service);
                // The warning appears each time the button alarm is turned on; its only button
                // just dismisses it.
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.setting_alarm_button_warning_title))
                        .setMessage(getString(R.string.setting_alarm_button_warning_text))
                        .setPositiveButton(getString(R.string.confirm_understood),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }

                                }).show();
                EasyTracker.getTracker(getContext()).sendEvent("AlarmSettings", "Button", "Enable", null);
            } else {
                // Alarm with button de-activated by new setting
                Intent monitor_service = new Intent(getActivity(), MediaButtonMonitorService.class);
                Log.i(TAG, "stopService(" + monitor_service + ")");
                getActivity().stopService(monitor_service);
                EasyTracker.getTracker(getContext()).sendEvent("AlarmSettings", "Button", "Disable", null);
            }

        }

        if (key.equals(getResources().getString(R.string.setting_alarm_with_bluetooth_button_key))){
            Log.i(TAG, "Preference change: " + key);
            if (prefs.getBoolean(getResources().getString(R.string.setting_alarm_with_bluetooth_button_key),false)) {
                // Request code 2. The service is started whether or not the user turns Bluetooth
                // on, as long as the phone has Bluetooth.
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // A null adapter means the device has no Bluetooth, so no service is started.
                if (adapter != null) {
                    if (!adapter.isEnabled()) {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableBtIntent, 2);
                    }
                    Intent bluetoothService = new Intent(getActivity(), BluetoothAlarmButtonService.class);
                    getActivity().startService(bluetoothService);
                }
            } else {
                getActivity().stopService(new Intent(getActivity(), BluetoothAlarmButtonService.class));
            }
        }

        if (key.equals(getResources().getString(R.string.setting_alarm_volume_key))) {
            // 0 is the fallback when the key has no value.
            int currentLevel = prefs.getInt(key, 0);
            Log.w(TAG, "Alarm setting volume: " + currentLevel);
            // Example: with 5 stored, another change to 5 returns here without playing, while a
            // change to 7 stores 7 and plays the test sound. Returning here also skips
            // processConditionalSettings at the end of this method.
            if (_storedVolumeLevel == currentLevel) {
                // Skip this volume set change request, identical to last used request
                Log.w("Audio", "Volume level (" + _storedVolumeLevel + ") already set");
                return;
            }
            // store current level
            _storedVolumeLevel = currentLevel;

            // Based on the alarm when muted setting change to the correct audio stream type
            if (prefs.getBoolean(getResources().getString(R.string.setting_alarm_when_muted_key), true)) {
                // A muted setting with no value counts as on here, which selects the alarm stream.
                audioStream = AudioManager.STREAM_ALARM;
            } else {
                audioStream = AudioManager.STREAM_RING;
            }

            // Store current audio level (once)
            if (originalVolume == -1) {
                // Captured only while no earlier value waits to be restored, so a second slider
                // move before the sound ends keeps the volume from before the first move.
                originalVolume = _am.getStreamVolume(audioStream);
                Log.w("Audio", "Original audio volume stored: " + originalVolume);
            }
            _mediaPlayer.setAudioStreamType(audioStream);
            // && binds tighter than ||, so the alarm stream is always raised and the ring stream
            // only when its original volume is above 0; for example, a ring stream at 0 keeps its
            // volume.
            if (audioStream == AudioManager.STREAM_ALARM
                    || audioStream == AudioManager.STREAM_RING && originalVolume > 0) {
                // raise to selected audio level during test alarm; the ring stream
                // is only changed when it is not silenced
                Log.w("Audio", "Audio volume during alarm set to: " + currentLevel);
                _am.setStreamVolume(audioStream, currentLevel, 0);
            }

            // Reset and play real alarm sound selected
            try {
                // reset returns the shared player to its idle state, so a new source can be set
                // even while an earlier test sound is playing.
                _mediaPlayer.reset();
                _mediaPlayer.setDataSource(getActivity().getBaseContext(), _soundFileUri);
                _mediaPlayer.prepare();
                _mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
                // If the sound fails to load or start, the volume is restored at once instead of
                // waiting for completion.
                postStopAlarmAudio();
            }
            // Attached after start; when playback ends by itself the stream volume goes back to
            // its original level.
            _mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer aMediaPlayer) {
                    // Restore audio level to original level after test alarm
                    postStopAlarmAudio();
                }

            });
        }

        if (key.equals(getResources().getString(R.string.setting_alarm_when_muted_key))) {
            // The muted setting decides which stream the next test uses, so any playing test is
            // stopped and the previous stream's volume restored first.
            forceStopAudio();
            boolean muted = prefs.getBoolean(getResources().getString(R.string.setting_alarm_when_muted_key), false);
            EasyTracker.getTracker(getContext()).sendEvent("AlarmSettings", "Muted", muted+"", null);
        }

        if (key.equals(getResources().getString(R.string.setting_alarm_sound_file_key))) {
            setSoundFileUriAfterChange();
        }

        // Both notification settings show the same warning on every toggle, whether on or off;
        // only the tracked event records the new state.
        if (key.equals(getResources().getString(R.string.setting_alarm_notification_button_key))){
                CheckBoxPreference toggle = (CheckBoxPreference) findPreference(key);
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.setting_alarm_notification_warning_title))
                        .setMessage(getString(R.string.setting_alarm_notification_warning_text))
                        .setPositiveButton(getString(R.string.confirm_understood),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }

                                }).show();
                if(toggle.isChecked())
                    EasyTracker.getTracker(getContext()).sendEvent("AlarmSettings", "Notification", "Enabled", null);
                else
                    EasyTracker.getTracker(getContext()).sendEvent("AlarmSettings", "Notification", "Disabled", null);
        }

        if(key.equals(getResources().getString(R.string.setting_alarm_notification_high_key))){
                CheckBoxPreference toggle = (CheckBoxPreference) findPreference(key);
                new AlertDialog.Builder(getActivity())
                        .setTitle(getString(R.string.setting_alarm_notification_warning_title))
                        .setMessage(getString(R.string.setting_alarm_notification_warning_text))
                        .setPositiveButton(getString(R.string.confirm_understood),
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }

                                }).show();
                if(toggle.isChecked())
                    EasyTracker.getTracker(getContext()).sendEvent("AlarmSettings", "Notification", "PriorityHigh", null);
                else
                    EasyTracker.getTracker(getContext()).sendEvent("AlarmSettings", "Notification", "PriorityLow", null);
        }


        // Stays null when the text is not a whole number, and the check below treats that like a
        // value below 1.
        Integer amount = null;
        if (key.equals(getResources().getString(R.string.setting_alarm_sound_loop_key))) {
            try {
                amount = Integer
                        .parseInt(prefs
                                .getString(getResources()
                                        .getString(
                                                R.string.setting_alarm_sound_loop_key),
                                        "2"));
            } catch (Exception e) {
                e.printStackTrace();
            }


            // Examples: "0" or "-3" give amounts below 1 and "abc" leaves null, so all three show
            // the alert; no stored value reads as "2" and passes. The cast requires the host
            // activity to be MainActivity.
            if (amount == null || amount < 1) {
                Crouton.showText(getActivity(), getResources().getString(
                        R.string.setting_alarm_sound_loop_invalid_input),
                        Style.ALERT, ((MainActivity) getActivity())
                                .getContentFrame());
            }

        }



        // Set enabled/disabled state of sub-settings
        processConditionalSettings();
    }

    /*
     * This method decides whether sub settings should be enabled or disabled
     * depending on selection of parent setting
     */
    private void processConditionalSettings() {
        // All eight sub-settings follow the master sound checkbox: unchecked disables every one of
        // them, and checked enables every one.
        if (!_alarmSoundCheckBox.isChecked()) {
            _alarmSound.setEnabled(false);
            _alarmSoundRepeatNum.setEnabled(false);
            _alarmSoundPrio2.setEnabled(false);
            _alarmSoundRepeatNumPrio2.setEnabled(false);
            _alarmSoundPrio3.setEnabled(false);
            _alarmSoundRepeatNumPrio3.setEnabled(false);
            _mutedSetting.setEnabled(false);
            _volume.setEnabled(false);
        } else {
            _alarmSound.setEnabled(true);
            _alarmSoundRepeatNum.setEnabled(true);
            _alarmSoundPrio2.setEnabled(true);
            _alarmSoundRepeatNumPrio2.setEnabled(true);
            _alarmSoundPrio3.setEnabled(true);
            _alarmSoundRepeatNumPrio3.setEnabled(true);
            _mutedSetting.setEnabled(true);
            _volume.setEnabled(true);
        }
    }

    /**
     * Looks up each preference by its key string and casts it to the type the XML must declare for
     * that key; any other type there fails with a ClassCastException.
     */
    private void initPreferences() {
        _alarmSoundCheckBox = (CheckBoxPreference) findPreference(getResources()
                .getString(R.string.setting_alarm_sounds_key));
        _alarmSound = (ExtraAlarmSoundPreference) findPreference(getResources()
                .getString(R.string.setting_alarm_sound_file_key));
        _alarmSoundRepeatNum = (EditTextPreference) findPreference(getResources()
                .getString(R.string.setting_alarm_sound_loop_key));
        _alarmSoundPrio2 = (ExtraAlarmSoundPreference) findPreference(getResources()
                .getString(R.string.setting_alarm_sound_file_key_prio_2));
        _alarmSoundRepeatNumPrio2 = (EditTextPreference) findPreference(getResources()
                .getString(R.string.setting_alarm_sound_loop_key_prio_2));
        _alarmSoundPrio3 = (ExtraAlarmSoundPreference) findPreference(getResources()
                .getString(R.string.setting_alarm_sound_file_key_prio_3));
        _alarmSoundRepeatNumPrio3 = (EditTextPreference) findPreference(getResources()
                .getString(R.string.setting_alarm_sound_loop_key_prio_3));
        _mutedSetting = (CheckBoxPreference) findPreference(getResources()
                .getString(R.string.setting_alarm_when_muted_key));
        _volume = (SeekBarPreference) findPreference(getResources().getString(
                R.string.setting_alarm_volume_key));
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        // The slider range is the alarm stream's maximum level.
        int maxvolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);

        // With no saved level the slider starts at that maximum.
        _storedVolumeLevel = PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(
                getResources().getString(R.string.setting_alarm_volume_key), maxvolume);
        Log.w(TAG, "Current volume: " + _storedVolumeLevel);

        _volume.setMax(maxvolume);
        _volume.setValue(_storedVolumeLevel);
        // maxvolume / 2 is integer division done before rounding, so a maximum of 7 gives a
        // default of 3, not 4.
        _volume.setDefaultValue(Math.round(maxvolume / 2));

        // Handed to the slider; it stops any test sound and restores the volume, returning true to
        // mark the message as handled.
        Handler.Callback callback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {

                forceStopAudio();

                return true;
            }
        };
        _volume.onStopTrackingTouchListener(callback);
    }

    /**
     * Undoes the volume raise of a test sound on the stream held in audioStream. Calling it again
     * with nothing stored changes no volume, since originalVolume is then -1.
     */
    private void postStopAlarmAudio() {
        Log.w("Audio", "Method postStopAlarmAudio");

        // -1, nothing stored, leaves the volume as it is.
        if (_am != null && originalVolume >= 0) {
            Log.w("Audio", "Restore audio volume to original (on activity start): "
                    + originalVolume);
            _am.setStreamVolume(audioStream, originalVolume, 0);
        }
        // mark the original volume as not stored, so the next test alarm stores it again
        originalVolume = -1;
    }

    /**
     * release frees the player and leaves it unusable, so a new MediaPlayer replaces it; the
     * volume is restored between those two steps.
     */
    private void forceStopAudio() {
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            postStopAlarmAudio();
            _mediaPlayer = new MediaPlayer();
        }
    }

}
