/*
 * Runs the details step of an alarm flow inside AlarmFlowActivity. Boolean app settings decide
 * whether the user can add text, change the alarm location, and record or replay a short audio
 * clip. Most state lives on the activity, which this fragment reads and writes:
 * additionalTextInput, fileName, hasRecording, userHasChangedLocation and the activity countdown.
 * That countdown is reset on input, stopped while recording or playing, and restarted afterwards.
 * Recording is press-and-hold on the mic icon: the press starts startRecording and a limit timer,
 * and release or timer end calls stopRecording. Once hasRecording is true, the same icon toggles
 * playback through startPlaying and stopPlaying, and a click on the label deletes the clip.
 */
package com.velrovia.standby_vanilla.fragments.alarmflow

import android.graphics.Color
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.Navigation

import com.velrovia.standby_vanilla.R
import com.velrovia.standby_vanilla.app.AlarmFlowActivity
import com.velrovia.standby_vanilla.events.logevents.AlarmFlowAppLogEvent
import com.velrovia.standby_vanilla.util.BusProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.io.File
import java.io.IOException
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class AlarmFlowDetailsFragment : Fragment()
{
    /**
     * Non-null from startRecording until stopRecording, which releases and clears it whether the
     * stop succeeds or throws.
     */
    private var mediaRecorder: MediaRecorder? = null
    /**
     * Player for the saved clip. It is kept after playback ends on its own, then released and
     * replaced by the next startPlaying; stopPlaying and onDestroyView also release it.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Drives the seek bar and counter during playback only; the recording limit timer is a
     * separate local in initializeRecordAudioComponent.
     */
    private var playButtonTimer: CountDownTimer? = null

    private lateinit var navController: NavController
    private lateinit var alarmFlowActivity: AlarmFlowActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        return inflater.inflate(R.layout.fragment_alarm_flow_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        // The `as` cast throws ClassCastException if this fragment is hosted by any other activity
        // type.
        alarmFlowActivity = activity as AlarmFlowActivity
        navController = Navigation.findNavController(view)
        (activity as AlarmFlowActivity).supportActionBar?.title = getString(R.string.alarm_flow_details_fragment_title)

        // Initialize the alarm top label (selected alarm).
        alarmFlowActivity.initializeSelectedTemplateTopLabel(alarmFlowActivity.selectedTemplate, view)

        // Initialize the additional text input components.
        alarmFlowActivity.additionalTextInput = view.findViewById(R.id.alarm_flow_additional_text_edit_text)

        // These run only after alarmFlowActivity, navController and additionalTextInput are set,
        // because each of them reads those. They find views through Fragment.view, which is
        // non-null once onViewCreated runs.
        initializeChangeLocationButton()
        initializeAdditionalTextInput()
        initializeRecordAudioComponent()
    }

    override fun onDestroyView()
    {
        // Releasing the player here means playback does not continue after the screen it updates
        // is gone.
        mediaPlayer?.release()
        mediaPlayer = null
        // The playback timer ends with the player it times.
        playButtonTimer?.cancel()

        super.onDestroyView()
    }

    /**
     * Hides the button (INVISIBLE, so it keeps its layout space) when adding locations is switched
     * off or the template forces the user's presence location. Otherwise it tints the button with
     * the template colour and wires navigation.
     */
    private fun initializeChangeLocationButton()
    {
        // Initialize the change location button.
        if (alarmFlowActivity.appSettings.getBoolSetting("app_alarm_button__add_locations").not() || alarmFlowActivity.selectedTemplate.forceSetCurrentUserPresenceLocationAsIncidentLocations)
        {
            // Hide the change location button.
            view?.findViewById<TextView>(R.id.alarm_flow_details_change_location_button)?.visibility = View.INVISIBLE
        }
        else
        {
            // Set the button background color.
            view?.findViewById<TextView>(R.id.alarm_flow_details_change_location_button)?.setBackgroundColor(Color.parseColor(alarmFlowActivity.selectedTemplate.alarmTemplateColorCode))

            // Set the button listener.
            view?.findViewById<TextView>(R.id.alarm_flow_details_change_location_button)?.setOnClickListener {
                // A tap counts as user activity, so the activity countdown is reset before
                // navigating away.
                alarmFlowActivity.resetCountdownTimer()

                // Mark that the user has chosen to change the alarm location.
                alarmFlowActivity.userHasChangedLocation = true

                // Navigate to the location select fragment.
                navController.navigate(R.id.action_alarmFlowDetailsFragment_to_alarmFlowLocationSelectFragment)
            }
        }
    }

    /**
     * Shows the template text plus a trailing space as fixed text, then either hides the
     * extra-text input or watches it for edits.
     */
    private fun initializeAdditionalTextInput()
    {
        // Display the alarm template text.
        val alarmTemplateText = alarmFlowActivity.selectedTemplate.alarmTemplateText + " "
        view?.findViewById<TextView>(R.id.alarm_flow_additional_text_existing_text)?.text = alarmTemplateText

        if (alarmFlowActivity.appSettings.getBoolSetting("app_alarm_button__add_text").not())
        {
            // Change the title of the first layout item and hide the edit text.
            view?.findViewById<TextView>(R.id.alarm_flow_additional_text_title_label)?.text = getString(R.string.alarm_flow_details_fragment_additional_text_title_no_edit)
            // INVISIBLE keeps the field's space in the layout, and the view stays assigned on the
            // activity.
            alarmFlowActivity.additionalTextInput.visibility = View.INVISIBLE
        }
        else
        {
            alarmFlowActivity.additionalTextInput.addTextChangedListener(object : TextWatcher
            {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int)
                {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int)
                {
                }

                override fun afterTextChanged(s: Editable?)
                {
                    // Each change to the text, including deletions, resets the activity countdown.
                    alarmFlowActivity.resetCountdownTimer()
                }
            })
        }
    }

    /**
     * Sets up the recording row: the output path, the length limit from settings, a limit timer,
     * the press-and-hold mic handler and the delete-on-label-click handler.
     */
    private fun initializeRecordAudioComponent()
    {
        if (alarmFlowActivity.appSettings.getBoolSetting("app_alarm_button__add_audio").not())
        {
            // GONE removes the whole recording row from the layout, unlike the INVISIBLE used for
            // the other hidden controls.
            view?.findViewById<View>(R.id.alarm_flow_recording_layout_item_layout)?.visibility = View.GONE
        }
        else
        {
            try
            {
                // externalCacheDir is null when external storage is unavailable. The `!!` then
                // throws NullPointerException, which is caught below, and fileName keeps whatever
                // value it had before.
                alarmFlowActivity.fileName = alarmFlowActivity.externalCacheDir!!.absolutePath
                alarmFlowActivity.fileName += "/audiorecordforalarm.mp3"
            }
            catch (e: NullPointerException)
            {
                BusProvider.getBus().post(AlarmFlowAppLogEvent().setScreen(AlarmFlowDetailsFragment::class.java.simpleName).setText("Failed to initialize path for recording . Error: $e"))
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }

            // Get the audio maximum recording duration (setting is in seconds, value kept in milliseconds).
            var recordingDuration = 10000L // Default duration (10 seconds).

            try
            {
                // The setting is in seconds. For example, "15" gives 15,000 ms and a seek bar max
                // of 15, while a blank or non-numeric value throws NumberFormatException and
                // leaves the 10,000 ms default.
                recordingDuration = alarmFlowActivity.appSettings.getStringSetting("app_alarm_button__add_audio_countdown").toLong() * 1000L
            }
            catch (nfe: NumberFormatException)
            {
                // Use default value.
            }

            // Modify the seek bar maximum value.
            view?.findViewById<SeekBar>(R.id.alarm_flow_audio_recording_seek_bar)?.max = (recordingDuration / 1000).toInt()

            // Audio recording timer.
            val countDownTimer = object : CountDownTimer(recordingDuration, 1000L)
            {
                // Once per second the seek bar advances by one step, and the counter shows the
                // time left through formatTime; for example, 7,000 ms left reads "00:07".
                override fun onTick(millisUntilFinished: Long)
                {
                    // Advance the seek bar every second.
                    view?.findViewById<SeekBar>(R.id.alarm_flow_audio_recording_seek_bar)?.let { it.progress += 1 }

                    // Show the remaining recording time.
                    view?.findViewById<TextView>(R.id.alarm_flow_audio_recording_counter)?.text = formatTime(millisUntilFinished)
                }

                // Runs when the limit is reached while the icon is still held. If stopRecording
                // succeeds, hasRecording becomes true, so the later ACTION_UP leaves the saved
                // clip alone.
                override fun onFinish()
                {
                    // Reset the stop recording icon.
                    view?.findViewById<ImageView>(R.id.alarm_flow_audio_recording_mic_icon)?.setImageResource(R.drawable.voip_microphone_unpressed)

                    // Stop the recording.
                    stopRecording()
                }
            }

            // Each handled branch returns true to consume the gesture, so this view keeps
            // receiving the ACTION_UP or ACTION_CANCEL for the same press.
            view?.findViewById<ImageView>(R.id.alarm_flow_audio_recording_mic_icon)?.setOnTouchListener { v, event ->
                when (event?.action)
                {
                    // With a saved clip, each press toggles playback. Without one, the press
                    // starts a recording together with its limit timer.
                    MotionEvent.ACTION_DOWN ->
                    {
                        // Check if the alarm contains an existing audio recording.
                        if (alarmFlowActivity.hasRecording)
                        {
                            // Start playing the audio recording.
                            startPlaying()
                        }
                        else
                        {
                            // Change the stop recording button image.
                            view?.findViewById<ImageView>(R.id.alarm_flow_audio_recording_mic_icon)?.setImageResource(R.drawable.voip_microphone_pressed)

                            // Start audio recording.
                            startRecording()
                            // Counts down from recordingDuration. At zero, its onFinish stops the
                            // recording even if the finger is still down.
                            countDownTimer.start()
                        }

                        true
                    }

                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL ->
                    {
                        // Calling performClick keeps click handling and accessibility events
                        // working for a view whose touches are handled here.
                        v.performClick()

                        // An existing recording keeps playing; only an ongoing recording is stopped.
                        if (alarmFlowActivity.hasRecording.not())
                        {
                            // Reset the stop recording icon.
                            view?.findViewById<ImageView>(R.id.alarm_flow_audio_recording_mic_icon)?.setImageResource(R.drawable.voip_microphone_unpressed)

                            // Stop the recording.
                            stopRecording()
                            // Cancelling stops the timer's onFinish from calling stopRecording a
                            // second time for this press.
                            countDownTimer.cancel()
                        }

                        true
                    }

                    else         -> v?.onTouchEvent(event) ?: true
                }
            }

            // Handle the delete of the recording.
            view?.findViewById<TextView>(R.id.alarm_flow_audio_recording_label)?.setOnClickListener {
                // Delete the current recording.
                if (alarmFlowActivity.hasRecording && view?.findViewById<View>(R.id.alarm_flow_audio_recording_rec_icon)?.visibility == View.VISIBLE)
                {
                    // Check if the user is currently playing.
                    if (mediaPlayer?.isPlaying == true)
                    {
                        // Stop playing.
                        stopPlaying()
                    }

                    // Puts the row back to its empty look, the same look stopRecording restores
                    // after a failed stop.
                    view?.findViewById<TextView>(R.id.alarm_flow_audio_recording_label)?.setTextColor(Color.parseColor("#323232"))
                    view?.findViewById<TextView>(R.id.alarm_flow_audio_recording_label)?.text = getString(R.string.alarm_flow_details_fragment_recording_label_basic_text)
                    view?.findViewById<ImageView>(R.id.alarm_flow_audio_recording_rec_icon)?.setImageResource(R.drawable.btn_red_unpressed)
                    view?.findViewById<ImageView>(R.id.alarm_flow_audio_recording_rec_icon)?.visibility = View.INVISIBLE
                    view?.findViewById<ImageView>(R.id.alarm_flow_audio_recording_mic_icon)?.setImageResource(R.drawable.voip_microphone_unpressed)
                    view?.findViewById<SeekBar>(R.id.alarm_flow_audio_recording_seek_bar)?.progress = 0
                    view?.findViewById<TextView>(R.id.alarm_flow_audio_recording_counter)?.text = "00:00"

                    // Modify the seek bar maximum value.
                    view?.findViewById<SeekBar>(R.id.alarm_flow_audio_recording_seek_bar)?.max = (recordingDuration / 1000).toInt()
                    // Cleared before the file is deleted, so the next press on the mic records
                    // rather than plays, even if the delete below fails.
                    alarmFlowActivity.hasRecording = false

                    try
                    {
                        // File.delete reports a missing or undeletable file by returning false
                        // rather than throwing. The next recording writes to the same path.
                        File(alarmFlowActivity.fileName).delete()
                    }
                    catch (e: Exception)
                    {
                        BusProvider.getBus().post(AlarmFlowAppLogEvent().setScreen(AlarmFlowDetailsFragment::class.java.simpleName).setText("Failed to delete recording. Error: $e"))
                        FirebaseCrashlytics.getInstance().recordException(e)
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Stops the activity countdown, replaces any old recorder with a new one that writes AAC audio
     * in an MPEG-4 container to fileName, and switches the row to its recording look.
     */
    private fun startRecording()
    {
        // Stop the countdown timer.
        alarmFlowActivity.stopCountdownTimer()

        // Releases a recorder left over from an earlier press before a new one replaces it.
        mediaRecorder?.release()
        mediaRecorder = MediaRecorder().apply {
            // MediaRecorder needs this order: audio source, then output format, then output file
            // and encoder, then prepare and start. Calling setters out of that order throws
            // IllegalStateException.
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setOutputFile(alarmFlowActivity.fileName)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            try
            {
                prepare()
                start()
            }
            catch (e: IOException)
            {
                // If prepare or start fails, the recorder stays assigned and the UI below still
                // switches to the recording look. The following stopRecording then throws and
                // takes its failure branch.
                BusProvider.getBus().post(AlarmFlowAppLogEvent().setScreen(AlarmFlowDetailsFragment::class.java.simpleName).setText("Failed to start recording. Error: $e"))
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }

        }

        // A red label and a fully opaque rec icon mark the recording as live.
        view?.findViewById<TextView>(R.id.alarm_flow_audio_recording_label)?.setTextColor(Color.RED)
        view?.findViewById<TextView>(R.id.alarm_flow_audio_recording_label)?.text = getString(R.string.alarm_flow_details_fragment_recording_label_recording_text)
        view?.findViewById<ImageView>(R.id.alarm_flow_audio_recording_rec_icon)?.visibility = View.VISIBLE
        view?.findViewById<ImageView>(R.id.alarm_flow_audio_recording_rec_icon)?.animate()?.alpha(1f)
    }

    /**
     * Called on release of the mic and when the limit timer ends. It restarts the activity
     * countdown first, whatever the outcome of the stop.
     */
    fun stopRecording()
    {
        // Start the countdown timer.
        alarmFlowActivity.startCountdownTimer()

        try
        {
            // A missing recorder fails here too and is handled like a failed stop.
            mediaRecorder!!.stop()
            // Release must follow stop; the recorder cannot be used again after release.
            mediaRecorder!!.release()

            // Clearing the field lets the next startRecording build a fresh recorder, and makes a
            // repeated stopRecording fall into the catch below.
            mediaRecorder = null
            view?.findViewById<TextView>(R.id.alarm_flow_audio_recording_label)?.text = getString(R.string.alarm_flow_details_fragment_recording_label_delete_text)
            view?.findViewById<ImageView>(R.id.alarm_flow_audio_recording_rec_icon)?.visibility = View.VISIBLE
            view?.findViewById<ImageView>(R.id.alarm_flow_audio_recording_rec_icon)?.animate()?.alpha(1f)
            view?.findViewById<ImageView>(R.id.alarm_flow_audio_recording_rec_icon)?.setImageResource(R.drawable.ic_media_delete_forever_24dp)
            view?.findViewById<ImageView>(R.id.alarm_flow_audio_recording_mic_icon)?.setImageResource(R.drawable.ic_media_play_24dp)

            // From here on, the mic icon plays the clip and the label click deletes it.
            alarmFlowActivity.hasRecording = true
        }
        catch (e: RuntimeException)
        {
            // MediaRecorder.stop throws RuntimeException when no valid audio was captured, for
            // example after a tap released almost at once. The recorder is released, the row
            // returns to its empty look, and a hint toast is shown.
            mediaRecorder?.release()
            mediaRecorder = null

            Toast.makeText(context, getString(R.string.alarm_flow_details_fragment_recording_press_and_hold_toast_message), Toast.LENGTH_SHORT).show()
            view?.findViewById<SeekBar>(R.id.alarm_flow_audio_recording_seek_bar)?.progress = 0
            view?.findViewById<TextView>(R.id.alarm_flow_audio_recording_counter)?.text = "00:00"
            view?.findViewById<TextView>(R.id.alarm_flow_audio_recording_label)?.setTextColor(Color.parseColor("#323232"))
            view?.findViewById<TextView>(R.id.alarm_flow_audio_recording_label)?.text = getString(R.string.alarm_flow_details_fragment_recording_label_basic_text)
            view?.findViewById<ImageView>(R.id.alarm_flow_audio_recording_rec_icon)?.visibility = View.INVISIBLE
        }
    }

    /**
     * Works as a toggle. A press during playback only stops it; otherwise a new player is prepared
     * from fileName and started, with a timer that mirrors progress on the seek bar.
     */
    private fun startPlaying()
    {
        // Stop the countdown timer.
        alarmFlowActivity.stopCountdownTimer()

        // While a clip is playing, stopPlaying stops it and restarts the countdown, so this press
        // does nothing more.
        if (stopPlaying())
        {
            return
        }

        // Releases a player whose playback already ended, since players are not released when they
        // finish on their own.
        mediaPlayer?.release()
        mediaPlayer = MediaPlayer().apply {
            try
            {
                setDataSource(alarmFlowActivity.fileName)
                prepare()
                start()
                // The duration is in milliseconds. For example, 4,600 ms gives a seek bar max of 4
                // through integer division, while the timer runs the full 4,600 ms.
                val recordingDuration = duration.toLong()

                // Modify the seek bar maximum value.
                view?.findViewById<SeekBar>(R.id.alarm_flow_audio_recording_seek_bar)?.max = (recordingDuration / 1000).toInt()
                view?.findViewById<SeekBar>(R.id.alarm_flow_audio_recording_seek_bar)?.progress = 0
                view?.findViewById<TextView>(R.id.alarm_flow_audio_recording_counter)?.text = "00:00"

                // Audio playback timer.
                playButtonTimer = object : CountDownTimer(recordingDuration, 1000L)
                {
                    override fun onTick(millisUntilFinished: Long)
                    {
                        // Advance the seek bar every second.
                        view?.findViewById<SeekBar>(R.id.alarm_flow_audio_recording_seek_bar)?.let { it.progress += 1 }

                        // Show the remaining playback time.
                        view?.findViewById<TextView>(R.id.alarm_flow_audio_recording_counter)?.text = formatTime(millisUntilFinished)
                    }

                    override fun onFinish()
                    {
                        // Resets the row to show the full clip length, for example "00:04" for
                        // 4,600 ms, and restarts the activity countdown. The finished player is
                        // left assigned until the next startPlaying.
                        activity!!.runOnUiThread {
                            // Change the icon.
                            view?.findViewById<ImageView>(R.id.alarm_flow_audio_recording_mic_icon)?.setImageResource(R.drawable.ic_media_play_24dp)

                            // Reset the seek bar.
                            view?.findViewById<SeekBar>(R.id.alarm_flow_audio_recording_seek_bar)?.progress = 0

                            // Reset the recording timestamp.
                            view?.findViewById<TextView>(R.id.alarm_flow_audio_recording_counter)?.text = formatTime(recordingDuration)

                            // Start the countdown timer.
                            alarmFlowActivity.startCountdownTimer()
                        }
                    }
                }

                // Start the audio playback timer.
                playButtonTimer?.start()

                // Change the icon.
                view?.findViewById<ImageView>(R.id.alarm_flow_audio_recording_mic_icon)?.setImageResource(R.drawable.ic_media_stop_24dp)
            }
            catch (e: IOException)
            {
                // On failure, the player stays assigned but not playing. The next press sees
                // isPlaying as false and replaces it.
                BusProvider.getBus().post(AlarmFlowAppLogEvent().setScreen(AlarmFlowDetailsFragment::class.java.simpleName).setText("Failed to play the recording . Error: $e"))
                FirebaseCrashlytics.getInstance().recordException(e)
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns true only when a player existed and was playing; that player is then released and
     * cleared. The activity countdown restarts only when a playing player is stopped.
     */
    private fun stopPlaying(): Boolean
    {
        // Only a playing player counts here; a finished or unprepared one is left for startPlaying
        // to release.
        mediaPlayer?.let {
            // Check if the audio is playing.
            if (it.isPlaying)
            {
                // Start the countdown timer.
                alarmFlowActivity.startCountdownTimer()

                // Releasing also ends playback, so stop is not called separately.
                it.release()
                mediaPlayer = null

                // Change the mic icon.
                view?.findViewById<ImageView>(R.id.alarm_flow_audio_recording_mic_icon)?.setImageResource(R.drawable.ic_media_play_24dp)

                // Cancel the currently ongoing playback.
                playButtonTimer?.let {
                    // Cancelling keeps the timer's onFinish from resetting the row and restarting
                    // the countdown a second time.
                    it.cancel()
                    playButtonTimer = null
                }

                return true
            }
        }

        // A false result tells startPlaying to begin a new playback.
        return false
    }

    /**
     * Formats a duration as minutes and seconds by treating it as a UTC time of day. For example,
     * 65,000 ms gives "01:05", while hours are dropped, so 3,725,000 ms gives "02:05".
     */
    fun formatTime(millis: Long): String
    {
        val formatter: DateFormat = SimpleDateFormat("mm:ss", Locale.US)
        // UTC keeps a local zone offset, such as a half-hour one, from shifting the minutes shown.
        formatter.timeZone = TimeZone.getTimeZone("UTC")

        return formatter.format(Date(millis))
    }
}
