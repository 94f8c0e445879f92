/*
 * Carries a lock/unlock command, holding only an id and a screenshot flag, across a Parcel. It
 * writes three values that Creator reads back in the same order.
 */
package com.android.devicecontrol.remoteassistance.model.command

import android.os.Parcel
import android.os.Parcelable

data class LockUnlock(
    override val actionId: String,
    override val isScreenshot: Boolean,
    override val actionType: CommandActionType = CommandActionType.LockUnlock
) : Command() {

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(actionId)
        // Written as 1 or 0 so that the reader's != 0 check restores the flag.
        out.writeInt(if (isScreenshot) {
            1
        } else {
            0
        })
        out.writeString(actionType.name)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<LockUnlock> {
        override fun createFromParcel(parcel: Parcel): LockUnlock {
            return LockUnlock(
                parcel.readString()!!,
                parcel.readInt() != 0,
                CommandActionType.valueOf(parcel.readString()!!)
            )
        }

        override fun newArray(size: Int): Array<LockUnlock?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LockUnlock> = Creator()
    }
}
