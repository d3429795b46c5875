/*
 * Fetches the list of major locations from the REST API, shows it as a tappable list, and moves to
 * the zone screen with the chosen location stored in the host activity's selected template.
 * onViewCreated caches the host activity and NavController, shows the progress bar and starts a
 * worker thread. That thread fetches and sorts the locations, then switches to the UI thread to
 * hide the progress bar and bind the adapter. A tap comes back through onCellClickListener, which
 * rebuilds the template, resets the activity's countdown timer and navigates.
 */
package com.velrovia.standby_vanilla.fragments.alarmflow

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
import com.velrovia.standby_vanilla.events.logevents.AlarmFlowAppLogEvent
import com.velrovia.standby_vanilla.model.AlarmFlowTemplateListItem
import com.velrovia.standby_vanilla.rest.RestApi
import com.velrovia.standby_vanilla.util.BusProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.keyboardsurfer.android.widget.crouton.Crouton
import de.keyboardsurfer.android.widget.crouton.Style
import java.util.Collections
import retrofit.RetrofitError

class AlarmFlowLocationSelectFragment : Fragment(), AlarmFlowBaseAdapter.CellClickListener {
    private lateinit var alarmFlowActivity: AlarmFlowActivity
    private lateinit var navController: NavController

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(
            R.layout.fragment_alarm_flow_location_select,
            container,
            false
        )

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast throws ClassCastException if this fragment is hosted by any activity other than
        // AlarmFlowActivity.
        alarmFlowActivity = activity as AlarmFlowActivity
        navController = Navigation.findNavController(view)

        // The progress bar is hidden only in the UI callback of initializeLocationsList, which
        // also runs when the fetch fails and the list is empty.
        alarmFlowActivity.progressBarVisibility(true)
        (activity as AlarmFlowActivity).supportActionBar?.setTitle(
            getString(R.string.alarm_flow_location_fragment_title)
        )

        alarmFlowActivity.initializeSelectedTemplateTopLabel(
            alarmFlowActivity.selectedTemplate,
            view
        )
        initializeLocationsList()
    }

    private fun initializeLocationsList() {
        // The network call runs off the main thread, and the result is handed back through
        // runOnUiThread.
        val thread = Thread(Runnable {
            val majorLocations = getAllMajorLocations()
            alarmFlowActivity.runOnUiThread {
                alarmFlowActivity.progressBarVisibility(false)
                // The view may already be destroyed when the fetch finishes, for example after the
                // user navigates away. Returning here stops requireView from throwing, and the
                // progress bar was already hidden one line earlier.
                if (view == null) return@runOnUiThread
                val recyclerView =
                    requireView().findViewById<RecyclerView>(R.id.alarm_flow_locations_recycler_view)
                recyclerView.setLayoutManager(LinearLayoutManager(alarmFlowActivity))
                // The count check leaves at most one divider on this RecyclerView if the list is
                // bound again on the same view.
                if (requireView().findViewById<RecyclerView>(R.id.alarm_flow_locations_recycler_view).itemDecorationCount == 0) {
                    requireView().findViewById<RecyclerView>(R.id.alarm_flow_locations_recycler_view)
                        .addItemDecoration(
                            DividerItemDecoration(
                                requireView().findViewById<RecyclerView>(R.id.alarm_flow_locations_recycler_view).context,
                                DividerItemDecoration.VERTICAL
                            )
                        )
                }
                // The fragment passes itself as the click listener, so taps on a cell reach
                // onCellClickListener.
                requireView().findViewById<RecyclerView>(R.id.alarm_flow_locations_recycler_view)
                    .setAdapter(AlarmFlowBaseAdapter(majorLocations, this))
            }
        })

        thread.start()
    }

    /**
     * Blocks the calling worker thread and returns the locations sorted without regard to case. If
     * both attempts fail, it returns an empty list.
     */
    private fun getAllMajorLocations(): ArrayList<String> {
        var majorLocations = ArrayList<String>()

        // Up to two attempts; a 403 on the first attempt triggers a reconnect before retrying
        var attempts = 2
        // The finally block decrements attempts on every pass. On success, attempts is set to 0
        // and then becomes -1. For a 403 followed by a second failure, the count goes 2 → 1 → 0.
        // Any other error on the first try is still reported and retried once, so two failures
        // show two alerts.
        while (attempts > 0) {
            try {
                val locationsResponse = RestApi.getInstance().standByApi.presenceLocations
                majorLocations = locationsResponse as ArrayList<String>
                // With this order, "apple" sorts before "Bravo".
                Collections.sort(majorLocations, java.lang.String.CASE_INSENSITIVE_ORDER)
                attempts = 0
            } catch (error: RetrofitError) {
                if (attempts > 1 && error.response?.status == 403) {
                    RestApi.getInstance().reconnect()
                } else {
                    // This code runs on the worker thread, so the Crouton is posted to the UI
                    // thread.
                    alarmFlowActivity.runOnUiThread {
                        Crouton.showText(
                            alarmFlowActivity,
                            alarmFlowActivity.getString(R.string.error_no_result),
                            Style.ALERT
                        )
                    }
                    // Logs the failure through the event bus, tagged with this fragment's class
                    // name and the error text.
                    BusProvider.getBus().post(
                        AlarmFlowAppLogEvent()
                            .setScreen(AlarmFlowLocationSelectFragment::class.java.simpleName)
                            .setText("Failed to fetch locations. Error: $error")
                    )

                    FirebaseCrashlytics.getInstance().recordException(error)
                    error.printStackTrace()
                }
            } finally {
                attempts--
            }
        }
        return majorLocations
    }

    /**
     * The adapter calls this with the text of the tapped location.
     */
    override fun onCellClickListener(data: String) {
        navigateToZonesScreen(data)
    }

    private fun navigateToZonesScreen(selectedLocation: String) {
        // Copies every field of the current template but puts the selected location in the fourth
        // argument. The other fields, including lastKnownMinorLocation, are kept unchanged.
        val updatedTemplate = AlarmFlowTemplateListItem(
            alarmFlowActivity.selectedTemplate.alarmTemplateName,
            alarmFlowActivity.selectedTemplate.alarmTemplateColorCode,
            alarmFlowActivity.selectedTemplate.alarmTemplateText,
            selectedLocation,
            alarmFlowActivity.selectedTemplate.lastKnownMinorLocation,
            alarmFlowActivity.selectedTemplate.filterOnlyLocation,
            alarmFlowActivity.selectedTemplate.alarmTemplateId,
            alarmFlowActivity.selectedTemplate.hasGroupcall,
            alarmFlowActivity.selectedTemplate.isReceiverIncludedInAlarm,
            alarmFlowActivity.selectedTemplate.forceSetCurrentUserPresenceLocationAsIncidentLocations
        )

        alarmFlowActivity.selectedTemplate = updatedTemplate
        // The countdown timer is reset before navigating to the zone selection screen.
        alarmFlowActivity.resetCountdownTimer()
        navController.navigate(
            R.id.action_alarmFlowLocationSelectFragment_to_alarmFlowZoneSelectFragment,
        )
    }
}
