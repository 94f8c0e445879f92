/*
 * Carries an app launch command, named by package, across a Parcel. writeToParcel and Creator must
 * keep the same field order: actionId, the screenshot flag as an int, packageName, then the action
 * type's enum name.
 */
package com.android.devicecontrol.remoteassistance.model.command

import android.os.Parcel
import android.os.Parcelable

data class LaunchApp(
    override val actionId: String,
    override val isScreenshot: Boolean,
    val packageName: String,
    override val actionType: CommandActionType = CommandActionType.LaunchApp
) : Command() {

    // Method to write object data to Parcel
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(actionId)
        out.writeInt(if (isScreenshot) {
            1
        } else {
            0
        })
        out.writeString(packageName)
        out.writeString(actionType.name)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<LaunchApp> {
        override fun createFromParcel(parcel: Parcel): LaunchApp {
            return LaunchApp(
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readString()!!,
                CommandActionType.valueOf(parcel.readString()!!)
            )
        }

        /**
         * Allocates a typed array of the requested size with every slot null.
         */
        override fun newArray(size: Int): Array<LaunchApp?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<LaunchApp> = Creator()
    }
}
