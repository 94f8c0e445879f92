/*
 * Carries a log request, holding how many lines are wanted, across a Parcel, with Creator reading
 * the values in the order writeToParcel writes them.
 */
package com.android.devicecontrol.remoteassistance.model.command

import android.os.Parcel
import android.os.Parcelable

data class Log(
    override val actionId: String,
    val lines: Int, // Number of lines requested from the log
    override val actionType: CommandActionType = CommandActionType.Log
) : Command() {

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(actionId)
        // The line count is written as is, so zero or negative values pass through unchanged.
        out.writeInt(lines)
        out.writeString(actionType.name)
    }

    /**
     * Returns 0 because the object holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<Log> {
        override fun createFromParcel(parcel: Parcel): Log {
            return Log(
                parcel.readString()!!,
                parcel.readInt(),
                CommandActionType.valueOf(parcel.readString()!!)
            )
        }

        override fun newArray(size: Int): Array<Log?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Log> = Creator()
    }

}
