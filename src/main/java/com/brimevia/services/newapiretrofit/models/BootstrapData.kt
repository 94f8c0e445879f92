/*
 * Bundles config, UI and device data so they can be passed through a Parcel. Fields are written in
 * a fixed order: configs, then ui, then an int flag and the device's own fields, and
 * createFromParcel reads them back in that same order.
 */
package com.brimevia.services.newapiretrofit.models

import android.os.Parcel
import android.os.Parcelable

data class BootstrapData(
    var configs: ConfigDataNew? = null,
    var ui: UiData? = null,
    var device: Device? = null
): Parcelable {

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeParcelable(this.configs, flags)
        out.writeParcelable(this.ui, flags)
        // Presence flag for the optional device, read back in createFromParcel
        if (device == null)
            out.writeInt(0)
        else {
            out.writeInt(1)
            // The device is written inline through its own writeToParcel instead of
            // writeParcelable, so the reader must call Device.CREATOR directly right after the
            // flag.
            device?.writeToParcel(out, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<BootstrapData> {
        override fun createFromParcel(parcel: Parcel): BootstrapData {
            // Reads must follow the write order exactly, because Parcel values carry no field
            // names and a mismatch shifts every value that follows.
            return BootstrapData(
                parcel.readParcelable(BootstrapData::class.java.classLoader),
                parcel.readParcelable(BootstrapData::class.java.classLoader),
                if (parcel.readInt() == 0)
                    null
                else
                    Device.CREATOR.createFromParcel(parcel)
                )
        }

        override fun newArray(size: Int): Array<BootstrapData?> {
            return arrayOfNulls(size)
        }
    }
}
