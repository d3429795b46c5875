/*
 * Lets the user pick a sublocation during the alarm flow, or skips the choice when nothing
 * matches. Location ids from the fragment arguments are read in onCreate. onViewCreated shows the
 * progress bar and starts a background thread that loads every location from the host activity,
 * works out which sublocations apply, and then returns to the UI thread to either fill the list or
 * move on. A tapped row, or the skip path, copies the activity's selected template with that
 * sublocation filled in, stores it back on the activity and navigates to the details screen.
 */
package com.velrovia.standby_vanilla.fragments.alarmflow

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velrovia.standby_vanilla.R
import com.velrovia.standby_vanilla.adapters.AlarmFlowBaseAdapter
import com.velrovia.standby_vanilla.app.AlarmFlowActivity
import com.velrovia.standby_vanilla.model.AlarmFlowTemplateListItem
import com.velrovia.standby_vanilla.model.LocationGroups
import com.google.firebase.crashlytics.FirebaseCrashlytics

class AlarmFlowSublocationSelectFragment: Fragment(), AlarmFlowBaseAdapter.CellClickListener {

    private lateinit var alarmFlowActivity : AlarmFlowActivity
    private lateinit var navController: NavController
    /**
     * Location ids from the arguments. When the array is empty, matching falls back to the
     * template's last known major location.
     */
    private lateinit var selectedZonesSubLocationList : Array<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            // The !! turns a missing array into an exception, which the catch records to
            // Crashlytics and prints.
            selectedZonesSubLocationList = requireArguments().getStringArray("sublocationsList")!!
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
            e.printStackTrace()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_alarm_flow_sublocation_select, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        alarmFlowActivity = activity as AlarmFlowActivity
        // Navigation.findNavController needs the inflated view, so the controller is looked up
        // here rather than in onCreate.
        navController = Navigation.findNavController(view)
        alarmFlowActivity.progressBarVisibility(true)
        (activity as AlarmFlowActivity).supportActionBar?.setTitle(getString(R.string.alarm_flow_sublocation_fragment_title))
        alarmFlowActivity.initializeSelectedTemplateTopLabel(alarmFlowActivity.selectedTemplate, view)
        initializeSubLocationsList()
    }

    private fun initializeSubLocationsList() {
        // Locations are loaded off the main thread. All view work is posted back with
        // runOnUiThread.
        Thread {
            val allLocations = alarmFlowActivity.getAllLocations()
            val allSubLocations : ArrayList<String> = ArrayList()
            val selectedZonesSubLocations : ArrayList<String> = ArrayList()

            allLocations.forEach{
                if (it != null) {
                    // Only locations with a parent count as sublocations. Example: ids [a];
                    // location a is Ward 1 under North, c is Ward 3 under North, and x is North
                    // with no parent. This gives allSubLocations [Ward 1, Ward 3] and selected
                    // [Ward 1].
                    if (it.parent_name != null) {
                        allSubLocations.add(it.name)

                        if (selectedZonesSubLocationList.isNotEmpty()){
                            // An id listed twice adds the same name twice.
                            selectedZonesSubLocationList.forEach { id ->
                                if(id == it.id) {
                                    selectedZonesSubLocations.add(it.name)
                                }
                            }
                        } else if (it.parent_name == alarmFlowActivity.selectedTemplate.lastKnownMajorLocation) {
                            selectedZonesSubLocations.add(it.name)
                        }
                    }

                }
            }

            // When nothing matched, the picker is skipped and the flow goes straight to the
            // details screen with an empty string as the sublocation.
            if (selectedZonesSubLocations.isEmpty()) {
                alarmFlowActivity.runOnUiThread {
                    alarmFlowActivity.progressBarVisibility(false)
                    // The fragment may have lost its view while the thread ran. Returning here
                    // keeps requireView from throwing; the progress bar is already hidden by then.
                    if (view == null) return@runOnUiThread
                    navigateToDetailsScreen("")
                }
            } else {

                alarmFlowActivity.runOnUiThread {
                    alarmFlowActivity.progressBarVisibility(false)
                    if (view == null) return@runOnUiThread
                    requireView().findViewById<RecyclerView>(R.id.alarm_flow_sublocation_recycler_view).layoutManager =
                        LinearLayoutManager(alarmFlowActivity)
                    // The divider is added only once, so a second run on the same RecyclerView
                    // does not stack dividers.
                    if (requireView().findViewById<RecyclerView>(R.id.alarm_flow_sublocation_recycler_view).itemDecorationCount == 0){
                        val context : Context = requireView().findViewById<RecyclerView>(R.id.alarm_flow_sublocation_recycler_view).context
                        requireView().findViewById<RecyclerView>(R.id.alarm_flow_sublocation_recycler_view).addItemDecoration(
                            DividerItemDecoration(
                                context,
                                DividerItemDecoration.VERTICAL
                            )
                        )
                    }
                    // When no ids were given, the shown list is every sublocation, not just the
                    // matched set. In that case the major-location match only decides whether this
                    // screen is shown at all.
                    val list = if (selectedZonesSubLocationList.isEmpty()){
                        allSubLocations
                    } else {
                        selectedZonesSubLocations
                    }
                    val adapter = AlarmFlowBaseAdapter(list, this)
                    requireView().findViewById<RecyclerView>(R.id.alarm_flow_sublocation_recycler_view).adapter = adapter
                }
            }
        }.start()
    }

    /**
     * Called by the adapter with the tapped row's string, which is a sublocation name.
     */
    override fun onCellClickListener(data: String) {
        navigateToDetailsScreen(data)
    }

    private fun navigateToDetailsScreen(subLocation: String) {
        val alarmTemplateName = alarmFlowActivity.selectedTemplate.alarmTemplateName
        val alarmTemplateColorCode = alarmFlowActivity.selectedTemplate.alarmTemplateColorCode
        val alarmTemplateText = alarmFlowActivity.selectedTemplate.alarmTemplateText
        val lastKnownMajorLocation = alarmFlowActivity.selectedTemplate.lastKnownMajorLocation
        val filterOnlyLocation = alarmFlowActivity.selectedTemplate.filterOnlyLocation
        val alarmTemplateId = alarmFlowActivity.selectedTemplate.alarmTemplateId
        val hasGroupcall = alarmFlowActivity.selectedTemplate.hasGroupcall
        val isReceiverIncludedInAlarm = alarmFlowActivity.selectedTemplate.isReceiverIncludedInAlarm
        val forceSetCurrentUserPresenceLocationAsIncidentLocations = alarmFlowActivity.selectedTemplate.forceSetCurrentUserPresenceLocationAsIncidentLocations
        // The new item copies every template field from the activity's current selection and
        // changes only the sublocation.
        val selectedTemplateItem =
            AlarmFlowTemplateListItem(
                alarmTemplateName,
                alarmTemplateColorCode,
                alarmTemplateText,
                lastKnownMajorLocation,
                subLocation,
                filterOnlyLocation,
                alarmTemplateId,
                hasGroupcall,
                isReceiverIncludedInAlarm,
                forceSetCurrentUserPresenceLocationAsIncidentLocations
            )
        alarmFlowActivity.selectedTemplate = selectedTemplateItem
        // The copy is stored on the activity and its countdown restarted before this screen
        // navigates away.
        alarmFlowActivity.resetCountdownTimer()

        navController.navigate(R.id.action_alarmFlowSublocationSelectFragment_to_alarmFlowDetailsFragment)
    }

}
