/*
 * Lists the zones under the major location stored on the selected alarm template, then opens the
 * sublocation-select screen with the chosen zone's members. onViewCreated stores the host activity
 * and nav controller, and initializeZonesList then works on a background thread: it finds the
 * top-level location id, fetches its zones through getZones and builds the list on the UI thread.
 * Zones without a name are merged into one "other locations" row, and clicking that row gathers
 * the members of all of them. If there are no locations or no zones, the list is skipped and the
 * code moves on with an empty sublocation array.
 */
package com.velrovia.standby_vanilla.fragments.alarmflow

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velrovia.standby_vanilla.R
import com.velrovia.standby_vanilla.adapters.AlarmFlowBaseAdapter
import com.velrovia.standby_vanilla.app.AlarmFlowActivity
import com.velrovia.standby_vanilla.events.logevents.AlarmFlowAppLogEvent
import com.velrovia.standby_vanilla.model.AlarmFlowTemplateListItem
import com.velrovia.standby_vanilla.model.Zone
import com.velrovia.standby_vanilla.rest.RestApi
import com.velrovia.standby_vanilla.util.BusProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.keyboardsurfer.android.widget.crouton.Crouton
import de.keyboardsurfer.android.widget.crouton.Style
import retrofit.RetrofitError

class AlarmFlowZoneSelectFragment : Fragment(), AlarmFlowBaseAdapter.CellClickListener {

    /**
     * Written by the background thread in initializeZonesList and read on the UI thread by
     * onCellClickListener to map a clicked label back to its zones.
     */
    private var allZones: ArrayList<Zone?> = ArrayList()

    private lateinit var alarmFlowActivity: AlarmFlowActivity
    private lateinit var navController: NavController

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        return inflater.inflate(R.layout.fragment_alarm_flow_zone_select, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must be set before initializeZonesList runs, because the background thread reads
        // selectedTemplate and the locations from it; the cast throws if the host is any other
        // activity.
        alarmFlowActivity = activity as AlarmFlowActivity
        navController = Navigation.findNavController(view)

        // Hidden again only when the fetched zones are shown; the paths that navigate straight on
        // leave it as it is.
        alarmFlowActivity.progressBarVisibility(true)

        (activity as AlarmFlowActivity).supportActionBar?.title =
            getString(R.string.alarm_flow_zone_fragment_title)
        alarmFlowActivity.initializeSelectedTemplateTopLabel(alarmFlowActivity.selectedTemplate,
            view)

        initializeZonesList()
    }

    private fun initializeZonesList() {

        // The network fetch in getZones blocks, so it runs here, and every view or navigation
        // change goes back through runOnUiThread.
        Thread {
            val zonesList: ArrayList<String> = ArrayList()

            if (alarmFlowActivity.getAllLocations().isEmpty()) {
                alarmFlowActivity.runOnUiThread {
                    navigateToSubLocationsScreen(arrayOf())
                }
            } else {
                // Stays null when no root location (parent_id null) has the template's
                // lastKnownMajorLocation as its name; getZones is then called with null. If
                // several roots share that name, the last one wins.
                var parentId: String? = null
                for (location in alarmFlowActivity.getAllLocations()) {
                    if (location!!.parent_id == null) {
                        if (alarmFlowActivity.selectedTemplate.lastKnownMajorLocation == location.name) {
                            parentId = location.id
                        }
                    }
                }

                this.allZones = getZones(parentId)

                if (allZones.isEmpty()) {
                    alarmFlowActivity.runOnUiThread {
                        navigateToSubLocationsScreen(arrayOf())
                    }
                } else {
                    // Example: zones named "A", null, "B" and null give the rows ["A", "other
                    // locations", "B"]. The merged row is added once, and named duplicates each
                    // get their own row.
                    for (zone in allZones) {
                        // Add zones which has a name and add the zones which don't have any name
                        // as "other locations"
                        if (zone!!.name == null) {
                            if (!zonesList.contains("other locations")) {
                                zonesList.add("other locations")
                            }
                        } else {
                            zonesList.add(zone.name)
                        }
                    }

                    alarmFlowActivity.runOnUiThread {
                        alarmFlowActivity.progressBarVisibility(false)
                        if (zonesList.isNotEmpty()) {
                            val recyclerView =
                                (view ?: return@runOnUiThread).findViewById<RecyclerView>(R.id.alarm_flow_zones_recycler_view)
                            recyclerView.layoutManager =
                                LinearLayoutManager(alarmFlowActivity)
                            // Adds the divider only once, so repeated setup on the same
                            // RecyclerView does not stack dividers.
                            if (recyclerView.itemDecorationCount == 0) {
                                recyclerView.addItemDecoration(
                                    DividerItemDecoration(
                                        recyclerView.context,
                                        DividerItemDecoration.VERTICAL
                                    )
                                )
                            }
                            recyclerView.adapter = AlarmFlowBaseAdapter(
                                zonesList,
                                this@AlarmFlowZoneSelectFragment
                            )
                        } else {
                            navigateToSubLocationsScreen(arrayOf())
                        }
                    }
                }
            }
        }.start()
    }

    private fun getZones(parentId: String?): ArrayList<Zone?> {
        // Stays empty when both attempts fail, so the caller then goes through its empty-zones
        // path.
        var zonesList = ArrayList<Zone?>()

        // Get all the zones for the selected
        // major location, retrying once after a reconnect on 403
        var executions = 2
        do {
            try {
                zonesList =
                    RestApi.getInstance().standByApi.getLocationCollections(parentId) as ArrayList<Zone?>

                executions = 0
            } catch (re: RetrofitError) {
                if (executions > 1 && re.response != null && re.response.status == 403) {
                    RestApi.getInstance().reconnect()
                } else {
                    alarmFlowActivity.runOnUiThread {
                        Crouton.showText(
                            alarmFlowActivity,
                            alarmFlowActivity.getString(R.string.error_no_result),
                            Style.ALERT
                        )
                    }
                    // Failures are reported three ways: a Crouton alert on the UI thread, a log
                    // event on the bus, and Crashlytics.
                    BusProvider.getBus().post(
                        AlarmFlowAppLogEvent()
                            .setScreen(AlarmFlowZoneSelectFragment::class.java.simpleName)
                            .setText("Failed to fetch zones/floors. Error: $re")
                    )
                    FirebaseCrashlytics.getInstance().recordException(re)
                    re.printStackTrace()
                }
            }
        } while (--executions > 0)

        return zonesList
    }

    override fun onCellClickListener(data: String) {
        // This string must stay identical to the label added when the list is built, because it is
        // the only link between the merged row and its unnamed zones.
        if (data == "other locations") {
            val members = ArrayList<String>()
            for (zone in allZones) {
                if (zone != null && zone.name == null) {
                    if (zone.members.isNotEmpty()) {
                        members.addAll(zone.members)
                    }
                }
            }
            navigateToSubLocationsScreen(members.toTypedArray())
        } else {
            // Matches by exact name, so each zone whose name equals the clicked label triggers its
            // own navigation call.
            for (zone in allZones) {
                if (zone != null && data == zone.name) {
                    navigateToSubLocationsScreen(zone.members)
                }
            }
        }
    }

    private fun navigateToSubLocationsScreen(sublocations: Array<String>) {

        // Rebuilds the selected template field by field from its own current values and stores the
        // new item back on the activity before navigating.
        val alarmFlowTemplateListItem = AlarmFlowTemplateListItem(
            alarmFlowActivity.selectedTemplate.alarmTemplateName,
            alarmFlowActivity.selectedTemplate.alarmTemplateColorCode,
            alarmFlowActivity.selectedTemplate.alarmTemplateText,
            alarmFlowActivity.selectedTemplate.lastKnownMajorLocation,
            alarmFlowActivity.selectedTemplate.lastKnownMinorLocation,
            alarmFlowActivity.selectedTemplate.filterOnlyLocation,
            alarmFlowActivity.selectedTemplate.alarmTemplateId,
            alarmFlowActivity.selectedTemplate.hasGroupcall,
            alarmFlowActivity.selectedTemplate.isReceiverIncludedInAlarm,
            alarmFlowActivity.selectedTemplate.forceSetCurrentUserPresenceLocationAsIncidentLocations)
        alarmFlowActivity.selectedTemplate = alarmFlowTemplateListItem

        try {
            // The sublocations travel in the navigation bundle under the key "sublocationsList";
            // an empty array is passed when no zones were found.
            navController.navigate(
                R.id.action_alarmFlowZoneSelectFragment_to_alarmFlowSublocationSelectFragment,
                bundleOf("sublocationsList" to sublocations)
            )

            // Runs only after navigate returns without throwing; on failure the timer is not reset
            // and no message is shown, and the error is only logged.
            alarmFlowActivity.resetCountdownTimer()
        } catch (e: Exception) {
            BusProvider.getBus().post(
                AlarmFlowAppLogEvent()
                    .setScreen(AlarmFlowZoneSelectFragment::class.java.simpleName)
                    .setText("Failed to navigate to sub-locations screen. Error: $e")
            )
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }
}
