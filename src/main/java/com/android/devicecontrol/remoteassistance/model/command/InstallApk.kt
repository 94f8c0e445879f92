/*
 * Carries an install-APK command across a Parcel: writeToParcel flattens the fields in a fixed
 * order and Creator rebuilds them in that same order, so both sides must change together. The
 * action type travels as its enum name.
 */
package com.android.devicecontrol.remoteassistance.model.command

import android.os.Parcel
import android.os.Parcelable

data class InstallApk(
    override val actionId: String,
    val apkUrl: String,
    val fileSize: Int = -1,
    val packageName: String = "",
    override val actionType: CommandActionType = CommandActionType.InstallApk
) :
    Command() {
    // Method to write object data to Parcel
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(actionId)
        out.writeString(apkUrl)
        // The default of -1 is written as is, so the reader gets -1 back when no size was given.
        out.writeInt(fileSize)
        out.writeString(packageName)
        out.writeString(actionType.name)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<InstallApk> {

        override fun createFromParcel(parcel: Parcel): InstallApk {
            // Reads in write order, ending with the type name; an unknown name makes valueOf
            // throw.
            return InstallApk(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readString()!!,
                CommandActionType.valueOf(parcel.readString()!!)
            )
        }

        override fun newArray(size: Int): Array<InstallApk?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<InstallApk> = Creator()
    }
}
