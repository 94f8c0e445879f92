/*
 * Holds one bulk device action: nullable fields for its command, package, lock and display
 * settings, plus finished and synced flags, and flattens it into an Android Parcel. writeToParcel
 * and the Parcel constructor must keep the exact same field order, because a Parcel carries no
 * field names. Each nullable Int, Boolean or enum field is preceded by an int marker, 0 for null
 * and 1 for a present value. CREATOR rebuilds instances through the Parcel constructor.
 */
package com.android.devicecontrol.data.network.model

import android.os.Parcel
import android.os.Parcelable
import com.android.devicecontrol.remoteassistance.model.command.CommandActionType

data class BulkAction(
    var id: Int? = null,
    val deviceId: String? = null,
    val actionId: String? = null,
    val action: String? = null,
    val actionType: CommandActionType? = null,
    val apkUrl: String? = null,
    val packageName: String? = null,
    val command: String? = null,
    val lockReason: Int? = null,
    val releaseCycle: Int? = null,
    val hdmiCecEnabled: Boolean? = null,
    val resolution: String? = null,
    val createdAt: String? = null,
    var updatedAt: String? = null,
    var finished: Boolean = false,
    var synced: Boolean = false
) : Parcelable {
    /**
     * Reads fields in the exact order writeToParcel wrote them, with each marker read before its
     * value. So id = 5 arrives as 1 then 5, while a null id uses up just the single 0.
     */
    constructor(parcel: Parcel) : this(
        if (parcel.readInt() == 0) null else parcel.readInt(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else CommandActionType.valueOf(parcel.readString()!!),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        if (parcel.readInt() == 0) null else parcel.readInt() != 0,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt() != 0,
        parcel.readInt() != 0
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        if (id == null) {
            parcel.writeInt(0) // id is null
        } else {
            parcel.writeInt(1)
            parcel.writeInt(id!!)
        }
        parcel.writeString(deviceId)
        parcel.writeString(actionId)
        parcel.writeString(action)
        if (actionType == null) {
            parcel.writeInt(0) // actionType is null
        } else {
            parcel.writeInt(1)
            parcel.writeString(actionType.name)
        }
        parcel.writeString(apkUrl)
        parcel.writeString(packageName)
        parcel.writeString(command)
        if (lockReason == null) {
            parcel.writeInt(0) // lockReason is null
        } else {
            parcel.writeInt(1)
            parcel.writeInt(lockReason)
        }
        if (releaseCycle == null) {
            parcel.writeInt(0) // releaseCycle is null
        } else {
            parcel.writeInt(1)
            parcel.writeInt(releaseCycle)
        }
        if (hdmiCecEnabled == null) {
            parcel.writeInt(0) // hdmiCecEnabled is null
        } else {
            parcel.writeInt(1)
            parcel.writeInt(if (hdmiCecEnabled) 1 else 0) // hdmiCecEnabled
        }
        parcel.writeString(resolution)
        parcel.writeString(createdAt)
        parcel.writeString(updatedAt)
        // Non-null flags need no marker; only 1 for true or 0 for false is written.
        parcel.writeInt(if (finished) 1 else 0)
        parcel.writeInt(if (synced) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so that it becomes the static CREATOR field the Parcelable framework looks up
     * to build BulkAction instances and arrays.
     */
    companion object CREATOR : Parcelable.Creator<BulkAction> {
        override fun createFromParcel(parcel: Parcel): BulkAction {
            return BulkAction(parcel)
        }

        override fun newArray(size: Int): Array<BulkAction?> {
            return arrayOfNulls(size)
        }
    }
}
