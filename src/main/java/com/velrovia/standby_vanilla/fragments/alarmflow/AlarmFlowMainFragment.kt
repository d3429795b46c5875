/*
 * Loads alarm templates from the REST API and lists them so the user can pick one and go on to the
 * details screen. onCreate reads the last known locations from preferences, and onCreateView keeps
 * the RecyclerView. onViewCreated binds the host AlarmFlowActivity and NavController, then starts
 * the load. The fetch runs on a background thread, can retry once after a reconnect, and gives a
 * list sorted by name to the UI thread. Tapping a cell stores the chosen template on the activity
 * and then navigates.
 */
package com.velrovia.standby_vanilla.fragments.alarmflow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.content.SharedPreferences

import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velrovia.standby_vanilla.R
import com.velrovia.standby_vanilla.adapters.AlarmFlowTemplatesAdapter
import com.velrovia.standby_vanilla.app.AlarmFlowActivity
import com.velrovia.standby_vanilla.events.logevents.AlarmFlowAppLogEvent
import com.velrovia.standby_vanilla.model.AlarmFlowTemplateListItem
import com.velrovia.standby_vanilla.rest.RestApi
import com.velrovia.standby_vanilla.util.BusProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics

import de.keyboardsurfer.android.widget.crouton.Crouton
import de.keyboardsurfer.android.widget.crouton.Style

import retrofit.RetrofitError

class AlarmFlowMainFragment: Fragment(), AlarmFlowTemplatesAdapter.CellClickListener {
    private lateinit var alarmFlowActivity: AlarmFlowActivity
    private lateinit var navController: NavController
    private lateinit var prefs: SharedPreferences
    private lateinit var recyclerView: RecyclerView
    /**
     * Both location strings are copied into every list item, and they fall back to an empty string
     * when the preference is missing.
     */
    private lateinit var lastKnownMajor : String
    private lateinit var lastKnownMinor : String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = PreferenceManager.getDefaultSharedPreferences(requireContext())
        // Get the latest location as known by the app.
        lastKnownMinor = prefs.getString("presence_local_minor_location", "").toString()
        lastKnownMajor = prefs.getString("presence_local_location", "").toString()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_alarm_flow_main, container, false)
        recyclerView = view.findViewById(R.id.alarm_flow_templates_recycler_view)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Get the hosting activity and set the title.
        alarmFlowActivity = activity as AlarmFlowActivity
        navController = Navigation.findNavController(view)

        (activity as AlarmFlowActivity).supportActionBar?.title = getString(R.string.alarm_flow_main_fragment_title)
        alarmFlowActivity.initializeTemplateSelectionCountdown()
        initializeAlarmTemplatesList()
    }

    private fun initializeAlarmTemplatesList() {
        // The network call blocks, so it runs off the main thread, and the RecyclerView is only
        // touched inside runOnUiThread.
        val loadTemplatesThread = Thread {
            val alarmTemplatesList = getAllAlarmTemplates()
            alarmFlowActivity.runOnUiThread {
                // This runs after both success and failure, so a failed fetch still hides the
                // progress bar and shows an empty list.
                alarmFlowActivity.progressBarVisibility(false)

                recyclerView.layoutManager = LinearLayoutManager(alarmFlowActivity)
                recyclerView.adapter = AlarmFlowTemplatesAdapter(alarmTemplatesList, this)
            }
        }
        loadTemplatesThread.start()
    }

    private fun getAllAlarmTemplates(): ArrayList<AlarmFlowTemplateListItem> {
        val alarmTemplateAccessList = ArrayList<AlarmFlowTemplateListItem>()
        // Allows at most two attempts. On success tries is set to 0, and the decrement below makes
        // it -1. A first 403 reconnects, decrements tries to 1 and loops again. If that second
        // attempt fails, tries is 1, so the else branch reports the error.
        var tries = 2

        do {
            try {
                val alarmTemplateMap = RestApi.getInstance().getStandByApi().getAlarmTemplates(true)

                // Each map entry becomes one item, so an empty map gives an empty list with no
                // alert.
                for (alarmTemplate in alarmTemplateMap) {
                    // Missing fields get display defaults: "-" for the name, grey for the colour,
                    // empty text and filter. The map key becomes the template id.
                    val alarmTemplateListItem = AlarmFlowTemplateListItem(
                        alarmTemplateName = alarmTemplate.value.name ?: "-",
                        alarmTemplateColorCode = alarmTemplate.value.colorCode ?: "#A0A0A0",
                        alarmTemplateText = alarmTemplate.value.text ?: "",
                        lastKnownMajorLocation = lastKnownMajor,
                        lastKnownMinorLocation = lastKnownMinor,
                        filterOnlyLocation = alarmTemplate.value.filterOnlyLocation ?: "",
                        alarmTemplateId = alarmTemplate.key,
                        hasGroupcall = alarmTemplate.value.enableGroupPhoneCallResponse,
                        isReceiverIncludedInAlarm = alarmTemplate.value.forceIncludeAlarmeeAsReceiver,
                        forceSetCurrentUserPresenceLocationAsIncidentLocations = alarmTemplate.value.forceSetCurrentUserPresenceLocationAsIncidentLocations
                    )
                    alarmTemplateAccessList.add(alarmTemplateListItem)
                }
                tries = 0
            } catch(retrofitError : RetrofitError) {
                // Reconnect only when the first attempt was rejected with 403. Otherwise the alert
                // is shown, the error is logged and the loop ends.
                if (tries > 1 && retrofitError.response != null && retrofitError.response.status == 403) {
                    RestApi.getInstance().reconnect()
                } else {
                    alarmFlowActivity.runOnUiThread {
                        Crouton.showText(
                            alarmFlowActivity,
                            alarmFlowActivity.getString(R.string.error_no_result),
                            Style.ALERT
                        )
                    }
                    // The error is reported to the event bus, Crashlytics and the stack trace, but
                    // it is not rethrown, so the caller still receives a list.
                    BusProvider.getBus().post(AlarmFlowAppLogEvent().setScreen(AlarmFlowMainFragment::class.java.simpleName).setText("Failed to fetch alarm templates. Error: $retrofitError"))
                    FirebaseCrashlytics.getInstance().recordException(retrofitError)
                    retrofitError.printStackTrace()
                    tries = 0
                }
            }
            // This runs in every branch, even after tries was set to 0, and that drop below zero
            // is what ends the loop.
            tries --
        } while (tries > 0)

        // Default alphabetical sort by template name.
        val sortedAlarmTemplateAccessList = alarmTemplateAccessList.sortedWith(compareBy({ alarmTemplate -> alarmTemplate.alarmTemplateName}))

        // Strings sort by case-sensitive order, so "Zone" comes before "alpha" and "-"
        // placeholders come before letters. The List from sortedWith is copied to match the
        // ArrayList return type.
        return ArrayList(sortedAlarmTemplateAccessList)
    }

    override fun onCellClickListener(data: AlarmFlowTemplateListItem) {
        navigateToDetailsScreen(data)
    }

    // Set chosen alarm template in the activity model, navigate to details screen.
    private fun navigateToDetailsScreen(chosenAlarmTemplate : AlarmFlowTemplateListItem) {
        // The template is stored on the activity before the countdown switch and navigation, so it
        // is already in place when the details destination opens.
        alarmFlowActivity.selectedTemplate = chosenAlarmTemplate
        alarmFlowActivity.initializeTemplateDetailsCountdown()
        navController.navigate(R.id.action_alarmFlowMainFragment_to_alarmFlowDetailsFragment)
    }
}
