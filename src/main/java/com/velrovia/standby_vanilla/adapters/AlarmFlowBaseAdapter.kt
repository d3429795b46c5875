/*
 * Shows a list of location names as RecyclerView rows and hands the tapped name to a
 * CellClickListener. Each row comes from one inflated layout whose views the view holder looks up
 * once and keeps. On each bind the row gets its text, a click handler, a hidden icon and a white
 * background. The arrow is hidden only when the listener's class has a particular simple name. A
 * null list gives an empty list view.
 */
package com.velrovia.standby_vanilla.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.velrovia.standby_vanilla.R

import java.util.ArrayList

class AlarmFlowBaseAdapter(private val locationList: ArrayList<String>?,
                           private val cellClickListener: CellClickListener
): RecyclerView.Adapter<AlarmFlowBaseAdapter.AlarmFlowBaseUsersViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): AlarmFlowBaseUsersViewHolder {
        val item = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.fragment_layout_base_listitem, viewGroup, false)
        return AlarmFlowBaseUsersViewHolder(
            item
        )
    }

    override fun onBindViewHolder(holder: AlarmFlowBaseUsersViewHolder, position: Int) {
        // The "-" fallback covers a null element.
        holder.alarmFlowItemName.text = locationList?.get(position) ?: "-"

        holder.listItemLayout.setOnClickListener {
            // The list is read again when the row is tapped, using the position captured at bind
            // time. The listener is called only if that entry is not null.
            locationList?.get(position)?.let { cellClickListener.onCellClickListener(it) }
        }

        // These view settings are applied on every bind because view holders are recycled between
        // rows.
        holder.listItemIcon.visibility = View.GONE

        holder.listItemLayout.setBackgroundColor(Color.WHITE)

        // This compares the runtime class name of the listener, so renaming that class changes
        // whether the arrow shows.
        if (cellClickListener.javaClass.simpleName == "AlarmFlowSublocationSelectFragment") {
            holder.listItemArrow.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        // A null list counts as zero rows, so onBindViewHolder is never called for it.
        return locationList?.size ?: 0
    }

    interface CellClickListener {
        fun onCellClickListener(locationName: String)
    }

    inner class AlarmFlowBaseUsersViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var alarmFlowItemName: TextView = itemView.findViewById(R.id.list_item_text)
        var listItemLayout: ConstraintLayout = itemView.findViewById(R.id.list_item_layout)
        var listItemIcon: ImageView = itemView.findViewById(R.id.list_item_icon)
        var listItemArrow: ImageView = itemView.findViewById(R.id.list_item_arrow)
    }

}
