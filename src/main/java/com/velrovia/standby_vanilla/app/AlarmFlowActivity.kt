/*
 * Runs the alarm screen: a countdown starts as soon as the screen opens, and the alarm is sent
 * either when the user confirms or when the countdown runs out. A single CountDownTimer is shared
 * by two modes: template selection, whose expiry sends the default silent alarm, and template
 * details, whose expiry sends the selected template. Sending waits 1.5 s on the main thread, then
 * moves the blocking REST calls (optional audio upload, then the alarm itself) onto a plain Thread
 * and posts UI changes back with runOnUiThread. Each REST call retries once after reconnecting on
 * a 403, and every failure is logged to the bus and Crashlytics.
 */
package com.velrovia.standby_vanilla.app

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.velrovia.standby_vanilla.R
import com.velrovia.standby_vanilla.dialogs.WarningDialogs
import com.velrovia.standby_vanilla.events.TriggerSilentAlarmEvent
import com.velrovia.standby_vanilla.events.logevents.AlarmFlowAppLogEvent
import com.velrovia.standby_vanilla.model.AdditionalAlarmDataItem
import com.velrovia.standby_vanilla.model.AdditionalDataForAlarm
import com.velrovia.standby_vanilla.model.AlarmFlowTemplateListItem
import com.velrovia.standby_vanilla.model.LocationGroups
import com.velrovia.standby_vanilla.notifications.Notifications
import com.velrovia.standby_vanilla.rest.RestApi
import com.velrovia.standby_vanilla.util.AppSettings
import com.velrovia.standby_vanilla.util.BusProvider
import com.velrovia.standby_vanilla.util.EasyTracker
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.keyboardsurfer.android.widget.crouton.Crouton
import de.keyboardsurfer.android.widget.crouton.Style
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_alarm_flow.*
import retrofit.RetrofitError
import retrofit.mime.TypedFile

class AlarmFlowActivity : BaseActivity() {
    /**
     * Path of the recorded audio clip; sendRecordingToBackend opens it only when hasRecording is
     * true.
     */
    var fileName: String? = null
    /**
     * The one countdown for both modes; each initialize…Countdown call cancels it and replaces it,
     * and the start, stop and reset helpers act on whichever instance is current.
     */
    var timer: CountDownTimer? = null
    /**
     * When true, the audio clip is uploaded first and its ID is attached to the alarm as an
     * "audio" item.
     */
    var hasRecording: Boolean = false
    /**
     * Template the alarm is sent with; sendAlarm checks isInitialized and falls back to the
     * default alarm while it is unset.
     */
    lateinit var selectedTemplate: AlarmFlowTemplateListItem
    lateinit var appSettings: AppSettings
    /**
     * Its text is read only in sendAlarm's delayed block and becomes the "message" item when it is
     * non-empty.
     */
    lateinit var additionalTextInput: EditText
    /**
     * When true, initializeSelectedTemplateTopLabel shows the template's stored locations and
     * skips the presence and filter rules.
     */
    var userHasChangedLocation: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alarm_flow)

        // The up arrow is routed through onOptionsItemSelected to onBackPressed, so it gets the
        // same exit-dialog handling.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setDisplayShowTitleEnabled(true)
        appSettings = (application as StandByApplication).appSettings

        // The countdown starts here, before onResume runs; onResume then restarts it from its full
        // length through resetCountdownTimer when the device is online.
        initializeTemplateSelectionCountdown()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return false
    }

    override fun onBackPressed() {
        // Back only leaves the screen when the nested navigation has no entries left; otherwise it
        // pops a fragment, as the default handler does.
        val navHostFragment = supportFragmentManager.findFragmentById(com.velrovia.standby.R.id.nav_host_fragment)
        if (navHostFragment!!.childFragmentManager.backStackEntryCount == 0) {
            // Online, leaving asks for confirmation through the exit dialog; offline, nothing can
            // be sent, so the screen closes at once.
            if (isInternetAvailable(this))
                showExitDialog()
            else
                finish()
        } else
            super.onBackPressed()
    }

    override fun onPause() {
        super.onPause()
        // Cancelling here keeps the countdown from firing an alarm while the screen is not shown;
        // onResume starts it again from full length.
        timer?.cancel()
    }

    override fun onResume() {
        super.onResume()
        initializeViewActions()
    }

    /**
     * Reports a network only from its transport type, not from whether that network can reach the
     * backend; a missing ConnectivityManager or no active network gives false.
     */
    @SuppressLint("MissingPermission")
    private fun isInternetAvailable(context: Context): Boolean {
        var result = false
        val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // API 23 and up: Wi-Fi, cellular or Ethernet on the active network counts as online,
            // and any other transport, such as VPN-only or Bluetooth, counts as offline.
            connectivityManager?.run {
                connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                        ?.run {
                            result = when {
                                hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true
                                hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true
                                hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> true
                                else -> false
                            }
                        }
            }
        } else {
            // Before API 23 the deprecated NetworkInfo type is used, and only Wi-Fi and mobile
            // count.
            connectivityManager?.run {
                connectivityManager.activeNetworkInfo?.run {
                    result = when (type) {
                        ConnectivityManager.TYPE_WIFI -> true
                        ConnectivityManager.TYPE_MOBILE -> true
                        else -> false
                    }

                }
            }
        }
        return result
    }

    /**
     * Hides with GONE, so the bar gives up its layout space; this bar is a different view from
     * alarm_flow_progress_bar, which the send paths use.
     */
    fun progressBarVisibility(boolean: Boolean) {
        if (boolean)
            activity_alarm_progressbar.visibility = View.VISIBLE
        else
            activity_alarm_progressbar.visibility = View.GONE
    }

    /**
     * Runs on every resume, so the button listeners and the online or offline layout are rebuilt
     * each time the screen comes back.
     */
    private fun initializeViewActions() {
        // Offline: the navigation content is hidden, sending is disabled, and cancel just closes
        // the screen, because the exit dialog needs a connection.
        if (!isInternetAvailable(this)) {
            progressBarVisibility(false)
            activity_alarm_no_internet_label.visibility = View.VISIBLE
            nav_host_fragment.visibility = View.GONE
            alarm_flow_send_alarm_button.isEnabled = false
            alarm_flow_cancel_alarm_button.setOnClickListener {
                finish()
            }
        } else {
            activity_alarm_no_internet_label.visibility = View.GONE
            alarm_flow_cancel_alarm_button.setOnClickListener {
                showExitDialog()
            }

            alarm_flow_send_alarm_button.isEnabled = true
            alarm_flow_send_alarm_button.setOnClickListener {
                sendAlarm()
            }
            // Restarts the current timer from its full duration, so time spent away from the
            // screen does not count toward the alarm.
            resetCountdownTimer()
        }
    }

    /**
     * Initialize countdown for template details.
     *
     * Initializes value from app settings or if none is provided use 10s
     */
    fun initializeTemplateDetailsCountdown() {
        // The previous timer must be cancelled before it is replaced; otherwise the old instance
        // would keep ticking and could still fire its own onFinish.
        stopCountdownTimer()
        val timeFromSettings =
                try {
                    // A setting that does not parse as an integer falls back to 10 seconds; a
                    // value of 0 or less makes CountDownTimer call onFinish as soon as it starts.
                    appSettings.getStringSetting("app_alarm_button__add_text_countdown").toInt()
                } catch (e: NumberFormatException) {
                    10
                }

        // Ticks every 100 ms, so the label catches each second boundary quickly.
        timer = object : CountDownTimer(timeFromSettings * 1000L, 100) {
            override fun onTick(millisUntilFinished: Long) {
                // toSeconds truncates, so 1 is added to count down from the full value to 1
                // instead of ending on 0: at 4300 ms left the label reads 4 + 1 = 5.
                alarm_flow_countdown.text =
                        (TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1).toString()
                        .also {

                            // Under five seconds left the number turns red: 5000 ms shows a grey
                            // 6, and 4999 ms shows a red 5.
                            if (millisUntilFinished >= 5000) {
                                alarm_flow_countdown.setTextColor(Color.DKGRAY)
                            } else {
                                alarm_flow_countdown.setTextColor(Color.RED)
                            }
                        }
            }

            override fun onFinish() {
                // At expiry in details mode the selected template is sent, with whatever extra
                // text has been entered by then.
                sendAlarm()
            }
        }
        (timer as CountDownTimer).start()
    }

    /**
     * Initialize countdown for selection of template.
     *
     * Initializes value from app settings or if none is provided use 10s
     */
    fun initializeTemplateSelectionCountdown() {
        stopCountdownTimer()
        val timeFromSettings =
                try {
                    // Same parsing and 10-second fallback as the details countdown, but read from
                    // the trigger-delay setting.
                    appSettings.getStringSetting("mobile_alarm_trigger_delay").toInt()
                } catch (e: NumberFormatException) {
                    10
                }

        timer = object : CountDownTimer(timeFromSettings * 1000L, 100) {
            override fun onTick(millisUntilFinished: Long) {
                alarm_flow_countdown.text =
                        (TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) + 1).toString()
                        .also {
                            if (millisUntilFinished >= 5000) {
                                alarm_flow_countdown.setTextColor(Color.DKGRAY)
                            } else {
                                alarm_flow_countdown.setTextColor(Color.RED)
                            }
                        }
            }

            override fun onFinish() {
                // At expiry in selection mode no template has been confirmed, so the default
                // silent alarm goes out.
                sendDefaultAlarm()
            }
        }
        (timer as CountDownTimer).start()
    }

    /**
     * Start the countdown timer.
     */
    fun startCountdownTimer() {
        // A null timer is turned into an exception, so the missing timer is logged to the bus and
        // Crashlytics instead of being skipped silently.
        try {
            (timer ?: throw NullPointerException()).start()
        } catch (e: Exception) {
            BusProvider.getBus()
                    .post(
                            AlarmFlowAppLogEvent().setScreen(AlarmFlowActivity::class.java.simpleName)
                                    .setText("Error with countdown timer: $e")
                    )
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    /**
     * Stop a running countdown timer.
     */
    fun stopCountdownTimer() {
        // Uses the same null-to-exception logging as startCountdownTimer; cancelling a timer that
        // is not running is harmless.
        try {
            (timer ?: throw NullPointerException()).cancel()
        } catch (e: Exception) {
            BusProvider.getBus()
                    .post(
                            AlarmFlowAppLogEvent().setScreen(AlarmFlowActivity::class.java.simpleName)
                                    .setText("Error with countdown timer: $e")
                    )
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    /**
     * Reset a running countdown timer.
     *
     * Stops and restarts timer.
     */
    fun resetCountdownTimer() {
        // CountDownTimer.start() begins again from the full duration, so cancel followed by start
        // gives a fresh countdown rather than resuming the old one.
        try {
            (timer ?: throw NullPointerException()).cancel()
            (timer ?: throw NullPointerException()).start()
        } catch (e: Exception) {
            BusProvider.getBus()
                    .post(
                            AlarmFlowAppLogEvent().setScreen(AlarmFlowActivity::class.java.simpleName)
                                    .setText("Error with countdown timer: $e")
                    )
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    /**
     * Send alarm based on a selected template.
     */
    private fun sendAlarm() {
        // The progress bar appears and cancel stops taking clicks at once, so the alarm cannot be
        // aborted during the 1.5 s delay below.
        alarm_flow_progress_bar.visibility = View.VISIBLE
        alarm_flow_cancel_alarm_button.isClickable = false
        // Cancelling first keeps the countdown's onFinish from sending a second alarm while this
        // one is in progress.
        timer?.cancel()

        // Handler() binds to the calling thread's looper; callers are button clicks and
        // CountDownTimer.onFinish, both on the main thread, so this block runs on the UI thread.
        Handler().postDelayed({
            if (::selectedTemplate.isInitialized) {
                try {
                    var locationToSend: String
                    // The location is "major, minor" when a sub-location exists; for example,
                    // major "Building A" and minor "Floor 2" give "Building A, Floor 2". Otherwise
                    // only the major part is sent, even if it is empty.
                    if (selectedTemplate.lastKnownMinorLocation != "")
                        locationToSend =
                                "${selectedTemplate.lastKnownMajorLocation}, ${selectedTemplate.lastKnownMinorLocation}"
                    else
                        locationToSend = selectedTemplate.lastKnownMajorLocation

                    setupAlarmWithAdditionalData(
                            selectedTemplate.alarmTemplateId,
                            locationToSend,
                            additionalTextInput.text.toString()
                    )
                } catch (e: Exception) {
                    runOnUiThread {
                        Crouton.showText(this, getString(R.string.error_no_result), Style.ALERT)
                    }
                    BusProvider.getBus().post(
                            AlarmFlowAppLogEvent().setScreen(AlarmFlowActivity::class.java.simpleName)
                                    .setText("Error sending alarm: $e")
                    )
                    FirebaseCrashlytics.getInstance().recordException(e)
                    e.printStackTrace()
                }
            } else {
                // With no template chosen the default silent alarm goes out instead, so a tap on
                // send never does nothing.
                sendDefaultAlarm()
            }
            (timer ?: throw NullPointerException()).cancel()
        }, 1500)
    }

    /**
     * Prepares alarm to send by checking if there will be audio 'sendRecordingToBackend(alarmId)'
     * or text additions to the alarm
     *
     * @param alarmId Alarm incident ID
     * @param locationToSend location of that alarm
     * @param additionalTextInput what should be written on the alarm
     */
    private fun setupAlarmWithAdditionalData(
            alarmId: String,
            locationToSend: String,
            additionalTextInput: String
    ) {
        // The audio upload and the alarm request are blocking network calls, so they run in order
        // on a new thread instead of the UI thread.
        val alarmAdditionalAttachments = Thread(Runnable {
            var additionalDataList: MutableList<AdditionalAlarmDataItem> = mutableListOf()

            // The audio item is added before the message item, and the upload must finish first
            // because the alarm carries the returned audio ID.
            if (hasRecording) {
                val audioId = sendRecordingToBackend(alarmId)
                val additionalData= AdditionalAlarmDataItem("audio", audioId)
                additionalDataList.add(additionalData)
            }

            // Empty text adds no message item; with neither a recording nor text, the alarm is
            // sent with an empty item array and only the location.
            if (additionalTextInput != "") {
                val additionalData=  AdditionalAlarmDataItem("message", additionalTextInput)
                additionalDataList.add(additionalData)
            }
            val dataForAlarm = AdditionalDataForAlarm(additionalDataList.toTypedArray(), locationToSend)

            sendAlarmWithAdditionalTextAndAudio(alarmId, dataForAlarm)
        })
        alarmAdditionalAttachments.start()
    }

    /**
     * Uploads the recorded audio clip to the backend.
     *
     * Response contains audio file ID.
     *
     * @param alarmId alarm incident ID
     * @return Response ID of audio clip, or null if the upload failed
     */
    private fun sendRecordingToBackend(alarmId: String?): String? {
        var responseId: String? = null
        // Allows at most two attempts: a 403 on the first reconnects and loops again (2 → 1),
        // while success, any other error or a second failure sets retries to 0 so the
        // pre-decrement ends the loop.
        var retries = 2
        do {
            try {
                val file = File(fileName!!)
                val typedFile = TypedFile("audio/mpeg", file)
                responseId = RestApi
                    .getInstance()
                    .standByApi
                    .uploadRecordedAudio(typedFile, "incident id: $alarmId")[0] as String
                retries = 0
            } catch (error: RetrofitError) {
                // Only a 403 with an attempt still left triggers a reconnect; any other failure is
                // reported right away and leaves the result null.
                if (retries > 1 && error.response != null && error.response.status == 403) {
                    RestApi.getInstance().reconnect()
                } else {
                    runOnUiThread {
                        Crouton.showText(this, getString(R.string.error_no_result), Style.ALERT)
                    }
                    BusProvider.getBus().post(
                            AlarmFlowAppLogEvent().setScreen(AlarmFlowActivity::class.java.simpleName)
                                    .setText("Recording failed to send. Response ID:  $responseId, Error: $error")
                    )
                    FirebaseCrashlytics.getInstance().recordException(error)
                    error.printStackTrace()
                    retries = 0
                }
            }
        } while (--retries > 0)
        return responseId
    }

    /**
     * Sends the alarm via the selected template together with its additional data and
     * shows the result dialog.
     *
     * @param alarmId alarm incident ID
     * @param dataForAlarm additional data items and location
     */
    private fun sendAlarmWithAdditionalTextAndAudio(alarmId: String,  dataForAlarm: AdditionalDataForAlarm) {
        // The analytics event records the template ID with the "Selected" action, which separates
        // it from the countdown-driven default alarm.
        EasyTracker.getTracker(this).sendEvent(
            "AlarmByPresetId",
            "Selected",
            alarmId,
            null
        )
        // Uses the same two-attempt, reconnect-on-403 loop as sendRecordingToBackend.
        var retries = 2
        do {
            try {
                val resultList =
                    RestApi.getInstance().standByApi.sendAlarmWithPresetById(
                        alarmId,
                        dataForAlarm
                    )
                // Only a non-null, non-empty reply shows the result; its first element is the ID
                // passed to the notification and to the sent dialog.
                if (resultList != null) {
                    if (!resultList.isEmpty()) {
                        val result = resultList[0];
                        Notifications.alarmSuccessfullySendNotification(this, result)
                        runOnUiThread {
                            // The group-call button is offered only when VoIP calls are allowed,
                            // VoIP redirection is on, and the template has a group call that does
                            // not already include the receiver; every other case shows the dialog
                            // without it.
                            if (appSettings.getBoolSetting("app_voip__can_call_voip")) {
                                if (appSettings.getBoolSetting("app_alarm__voip_redirection")) {
                                    if ((selectedTemplate.hasGroupcall && !selectedTemplate.isReceiverIncludedInAlarm)) {
                                        showAlarmSentDialog(true, result)
                                    } else {
                                        showAlarmSentDialog(false, result)
                                    }
                                } else {
                                    showAlarmSentDialog(false, result)
                                }
                            } else {
                                showAlarmSentDialog(false, result)
                            }
                            BusProvider.getBus().post(
                                AlarmFlowAppLogEvent().setScreen(AlarmFlowActivity::class.java.simpleName)
                                    .setIncidentId(alarmId).setResponseId(result)
                                    .setText("Alarm successfully sent! \nlocation: ${dataForAlarm.location}")
                            )
                        }
                        // Posted separately from the dialog block, and both run on the UI thread
                        // in the order they were posted.
                        runOnUiThread { alarm_flow_progress_bar.visibility = View.INVISIBLE }
                    }
                }
                retries = 0
            } catch (error: RetrofitError) {
                if (retries > 1 && error.response != null && error.response.status == 403) {
                    RestApi.getInstance().reconnect()
                } else {
                    runOnUiThread {
                        Crouton.showText(this, getString(R.string.error_no_result), Style.ALERT)
                    }
                    BusProvider.getBus().post(
                            AlarmFlowAppLogEvent().setScreen(AlarmFlowActivity::class.java.simpleName)
                                    .setText("Alarm failed to send. Incident ID:  $alarmId")
                    )
                    FirebaseCrashlytics.getInstance().recordException(error)
                    error.printStackTrace()
                    // On a final failure the progress bar is hidden, so the user sees the error
                    // crouton instead of an endless spinner.
                    runOnUiThread { alarm_flow_progress_bar.visibility = View.INVISIBLE }
                    retries = 0
                }
            }
        } while (--retries > 0)
    }

    private fun showExitDialog() {
        // The current timer is handed to the dialog, and the two true flags and null result are
        // passed as they stand.
        WarningDialogs.alarmFlowDialog(
                this,
                this.timer,
                getString(R.string.alarm_flow_exit_dialog_title),
                getString(R.string.alarm_flow_exit_dialog_positive_button),
                getString(R.string.alarm_flow_exit_dialog_negative_button),
                ContextCompat.getColor(this, R.color.group_state_surplus),
                ContextCompat.getColor(this, R.color.nav_text_color_activated),
                true,
                true,
                null
        )
    }

    /**
     * showGroupCall is forwarded as the first flag, and result, the alarm response ID, as the last
     * argument.
     */
    private fun showAlarmSentDialog(showGroupCall: Boolean, result: String) {
        WarningDialogs.alarmFlowDialog(
                this,
                this.timer,
                getString(R.string.alarm_flow_sent_dialog_title),
                getString(R.string.alarm_flow_sent_dialog_view_details_button),
                getString(R.string.alarm_flow_sent_dialog_groupcall_button),
                ContextCompat.getColor(
                        this,
                        R.color.base_list_item_text_accent
                ),
                ContextCompat.getColor(
                        this,
                        R.color.base_list_item_text_accent
                ),
                showGroupCall,
                false,
                result
        )
    }

    /**
     * Logs the "Send"/"CountDownTimer" analytics event, asks whatever subscribes to
     * TriggerSilentAlarmEvent to raise the silent alarm, and then shows the default dialog.
     */
    private fun sendDefaultAlarm() {
        EasyTracker.getTracker(this).sendEvent(
            "AlarmByPresetId",
            "Send",
            "CountDownTimer",
            null
        )
        // This class does not send the alarm itself; it only posts the event, with this screen's
        // name as the source.
        BusProvider.getBus().post(TriggerSilentAlarmEvent("AlarmFlowActivity"))
        alarm_flow_progress_bar.visibility = View.INVISIBLE
        // The empty negative label and both flags set to false give the default dialog a single
        // action.
        WarningDialogs.alarmFlowDialog(
                this,
                this.timer,
                getString(R.string.alarm_flow_default_dialog_title),
                getString(R.string.alarm_flow_default_dialog_positive_button),
                "",
                ContextCompat.getColor(
                        this,
                        R.color.base_list_item_text_accent
                ),
                ContextCompat.getColor(
                        this,
                        R.color.base_list_item_text_accent
                ),
                false,
                false,
                null
        )
        BusProvider.getBus().post(
                AlarmFlowAppLogEvent().setScreen(AlarmFlowActivity::class.java.simpleName).setText("Default alarm sent")
        )
    }

    /**
     * Fills the selected-template header inside the given view; it may rewrite the template's
     * stored locations, which sendAlarm later uses as the alarm location.
     */
    fun initializeSelectedTemplateTopLabel(
            selectedTemplate: AlarmFlowTemplateListItem,
            view: View
    ) {
        view.findViewById<TextView>(R.id.alarm_flow_incident_item_name).text =
                selectedTemplate.alarmTemplateName
        // Set template background color
        view.findViewById<CardView>(R.id.alarm_flow_locations_item_layout).setCardBackgroundColor(
                Color.parseColor(selectedTemplate.alarmTemplateColorCode)
        )
        // Locations are chosen in priority order: the user's own choice, then the forced presence
        // location, then the template's filter location, and otherwise none.
        if (userHasChangedLocation) {
            view.findViewById<TextView>(R.id.alarm_flow_location_item_name).text =
                    selectedTemplate.lastKnownMajorLocation
            view.findViewById<TextView>(R.id.alarm_flow_sublocation_item_name).text =
                    selectedTemplate.lastKnownMinorLocation
        } else {
            // set presence as location
            if (selectedTemplate.forceSetCurrentUserPresenceLocationAsIncidentLocations) {
                view.findViewById<TextView>(R.id.alarm_flow_location_item_name).text =
                        selectedTemplate.lastKnownMajorLocation
                view.findViewById<TextView>(R.id.alarm_flow_sublocation_item_name).text =
                        selectedTemplate.lastKnownMinorLocation
            } else {
                // if no filter location is set, clear the location
                if (selectedTemplate.filterOnlyLocation == "") {
                    // Clearing the template's fields, not just the labels, means an alarm sent
                    // later carries an empty location.
                    selectedTemplate.lastKnownMajorLocation = ""
                    selectedTemplate.lastKnownMinorLocation = ""
                    view.findViewById<TextView>(R.id.alarm_flow_location_item_name).text =
                            selectedTemplate.lastKnownMajorLocation
                    view.findViewById<TextView>(R.id.alarm_flow_sublocation_item_name).text =
                            selectedTemplate.lastKnownMinorLocation
                } else {
                    // else set location based on the selected level
                    val locationSetup = Thread(Runnable {
                        val locationsList = getAllLocations()
                        for (location in locationsList) {
                            if (location != null) {
                                // The matching group supplies the location: with a parent, the
                                // parent becomes major and the group becomes minor; without one,
                                // the group is the major and the minor is cleared.
                                if (selectedTemplate.filterOnlyLocation == location.id) {
                                    if (location.parent_name != null) {
                                        selectedTemplate.lastKnownMajorLocation =
                                                location.parent_name
                                        selectedTemplate.lastKnownMinorLocation =
                                                location.name
                                    } else {
                                        selectedTemplate.lastKnownMajorLocation =
                                                location.name
                                        selectedTemplate.lastKnownMinorLocation = ""
                                    }
                                }
                                // This label refresh is posted for every non-null entry, not only
                                // the match, so the labels end up showing the values set once the
                                // matching entry has been handled.
                                runOnUiThread {
                                    view.findViewById<TextView>(R.id.alarm_flow_location_item_name).text =
                                            selectedTemplate.lastKnownMajorLocation
                                    view.findViewById<TextView>(R.id.alarm_flow_sublocation_item_name).text =
                                            selectedTemplate.lastKnownMinorLocation
                                }
                            }
                        }
                    })
                    locationSetup.start()
                }
            }
        }

    }

    /**
     * Fetches all location groups from the backend, reconnecting and retrying once on a 403.
     *
     * @see LocationGroups
     *
     * @return list of location groups, empty if fetching failed.
     */
    fun getAllLocations(): ArrayList<LocationGroups?> {
        // Starts empty, so a failed fetch returns an empty list and the caller's loop simply finds
        // no match.
        var groupLocationsList: Array<LocationGroups?> = arrayOf()
        var retries = 2
        // Blocks on the network, so it must be called off the main thread, as
        // initializeSelectedTemplateTopLabel does; it uses the same two-attempt, reconnect-on-403
        // loop as the other REST calls.
        do {
            try {
                groupLocationsList = RestApi.getInstance().standByApi.locationGroups
                retries = 0
            } catch (error: RetrofitError) {
                if (retries > 1 && error.response != null && error.response.status == 403) {
                    RestApi.getInstance().reconnect()
                } else {
                    runOnUiThread {
                        Crouton.showText(this, getString(R.string.error_no_result), Style.ALERT)
                    }
                    BusProvider.getBus().post(
                            AlarmFlowAppLogEvent().setScreen(AlarmFlowActivity::class.java.simpleName)
                                    .setText("Failed to fetch locations. Error: $error")
                    )
                    FirebaseCrashlytics.getInstance().recordException(error)
                    error.printStackTrace()
                    groupLocationsList = arrayOf()
                    retries = 0
                }
            }
        } while (--retries > 0)

        // The array is copied into a new ArrayList; its elements may still be null, which callers
        // have to check for.
        return ArrayList(groupLocationsList.toMutableList())
    }

}
