/*
 * Shows alarm flow templates as RecyclerView cards and hands the tapped template to a
 * CellClickListener. Each card shows the template's name and uses its color code as the card
 * background. A tap passes the whole AlarmFlowTemplateListItem to the listener rather than just
 * its name. A null list gives zero cards.
 */
package com.velrovia.standby_vanilla.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.velrovia.standby_vanilla.R
import com.velrovia.standby_vanilla.model.AlarmFlowTemplateListItem

import java.util.ArrayList

class AlarmFlowTemplatesAdapter(private val templateList: ArrayList<AlarmFlowTemplateListItem>?,
                                private val cellClickListener: CellClickListener
): RecyclerView.Adapter<AlarmFlowTemplatesAdapter.AlarmFlowBaseUsersViewHolder>() {

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): AlarmFlowBaseUsersViewHolder {
        val item = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.alarm_flow_base_item, viewGroup, false)
        return AlarmFlowBaseUsersViewHolder(
            item
        )
    }

    override fun onBindViewHolder(holder: AlarmFlowBaseUsersViewHolder, position: Int) {
        holder.alarmFlowItemName.text = templateList?.get(position)?.alarmTemplateName
        // Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB". It throws
        // IllegalArgumentException for a string it cannot parse, so every template's color code
        // must be in a valid format.
        holder.alarmFlowItemLayout.setCardBackgroundColor(Color.parseColor(templateList?.get(position)?.alarmTemplateColorCode))

        holder.alarmFlowItemLayout.setOnClickListener {
            // The template is looked up at tap time with the position captured during binding, and
            // the full item is passed on.
            templateList?.get(position)?.let { cellClickListener.onCellClickListener(it) }
        }
    }

    override fun getItemCount(): Int {
        // A null template list counts as zero items, so no card is bound.
        return templateList?.size ?: 0
    }

    interface CellClickListener {
        fun onCellClickListener(template: AlarmFlowTemplateListItem)
    }

    /**
     * Holds the name text and card views, looked up once when the row layout is inflated.
     */
    inner class AlarmFlowBaseUsersViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var alarmFlowItemName: TextView = itemView.findViewById(R.id.alarm_flow_item_name)
        var alarmFlowItemLayout: CardView = itemView.findViewById(R.id.alarm_flow_item_layout)
    }

}
