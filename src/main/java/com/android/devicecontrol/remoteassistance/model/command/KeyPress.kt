/*
 * Carries a key press command across a Parcel: writeToParcel writes the fields in a fixed order
 * and Creator reads them back in that order. Any added field must go in the same slot on both
 * sides.
 */
package com.android.devicecontrol.remoteassistance.model.command

import android.os.Parcel
import android.os.Parcelable

data class KeyPress(
    override val actionId: String,
    val isCloudEnvironment: Boolean,
    override val isScreenshot: Boolean,
    val keyCode: Int,
    override val actionType: CommandActionType = CommandActionType.KeyPress
) : Command() {
    // Method to write object data to Parcel
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(actionId)
        // Booleans go into the parcel as 1 or 0, and the reader treats any nonzero int as true.
        out.writeInt(
            if (isCloudEnvironment) {
                1
            } else {
                0
            }
        )
        out.writeInt(
            if (isScreenshot) {
                1
            } else {
                0
            }
        )
        out.writeInt(keyCode)
        out.writeString(actionType.name)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<KeyPress> {
        override fun createFromParcel(parcel: Parcel): KeyPress {
            // Fields come back by position, so the two flags must be read in the order they were
            // written; a null string makes !! throw.
            return KeyPress(
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt(),
                CommandActionType.valueOf(parcel.readString()!!)
            )
        }

        override fun newArray(size: Int): Array<KeyPress?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<KeyPress> = Creator()
    }
}
