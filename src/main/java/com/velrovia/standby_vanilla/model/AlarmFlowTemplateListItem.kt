/*
 * Holds one alarm template entry (display text, location strings and three flags) as a Parcelable
 * so it can be passed between Android components. writeToParcel writes the seven strings in
 * declaration order and then the three booleans as ints. CREATOR reads them back in that same
 * order, so adding or reordering a field means changing both sides together.
 */
package com.velrovia.standby_vanilla.model

import android.os.Parcel
import android.os.Parcelable

data class AlarmFlowTemplateListItem(
    var alarmTemplateName: String,
    var alarmTemplateColorCode: String,
    var alarmTemplateText: String,
    var lastKnownMajorLocation: String,
    var lastKnownMinorLocation: String,
    var filterOnlyLocation: String,
    var alarmTemplateId: String,
    var hasGroupcall: Boolean,
    var isReceiverIncludedInAlarm: Boolean,
    var forceSetCurrentUserPresenceLocationAsIncidentLocations: Boolean
) : Parcelable {

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(alarmTemplateName)
        out.writeString(alarmTemplateColorCode)
        out.writeString(alarmTemplateText)
        out.writeString(lastKnownMajorLocation)
        out.writeString(lastKnownMinorLocation)
        out.writeString(filterOnlyLocation)
        out.writeString(alarmTemplateId)
        // Each boolean is stored as 1 or 0, and the reader treats any nonzero int as true.
        out.writeInt(if (hasGroupcall) 1 else 0)
        out.writeInt(if (isReceiverIncludedInAlarm) 1 else 0)
        out.writeInt(if (forceSetCurrentUserPresenceLocationAsIncidentLocations) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<AlarmFlowTemplateListItem> {
            override fun createFromParcel(source: Parcel): AlarmFlowTemplateListItem {
                // Every string read is asserted non-null to fit the non-null fields, so a null
                // slot in the parcel throws.
                return AlarmFlowTemplateListItem(
                    source.readString()!!,
                    source.readString()!!,
                    source.readString()!!,
                    source.readString()!!,
                    source.readString()!!,
                    source.readString()!!,
                    source.readString()!!,
                    0 != source.readInt(),
                    0 != source.readInt(),
                    0 != source.readInt()
                )
            }

            // Returns an all-null array of the requested size, or an empty array when the size is
            // 0.
            override fun newArray(size: Int): Array<AlarmFlowTemplateListItem?> = size.let { arrayOfNulls(it) }
        }
    }
}
