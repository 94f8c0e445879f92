/*
 * Device details from the device endpoint, carried as a Parcelable: notification id, release cycle
 * number and label, and lock and debugging flags. Setters let callers overwrite the release cycle
 * and its label before the object is parcelled again. writeToParcel and CREATOR must keep the
 * order string, int, string, boolean, boolean.
 */
package com.brimevia.services.newapiretrofit.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Device implements Parcelable {
    private String notificationId;
    private int releaseCycle;
    private String releaseCycleLabel;
    private boolean locked;
    private boolean debugging;

    public String getNotificationId() {
        return notificationId;
    }

    public void setReleaseCycle(int releaseCycle) {
        this.releaseCycle = releaseCycle;
    }

    public String getReleaseCycleLabel() {
        return releaseCycleLabel;
    }

    public void setReleaseCycleLabel(String releaseCycleLabel) {
        this.releaseCycleLabel = releaseCycleLabel;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isDebugging() {
        return debugging;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(notificationId);
        dest.writeInt(releaseCycle);
        dest.writeString(releaseCycleLabel);
        // Parcel.writeBoolean and readBoolean exist only from Android API level 29.
        dest.writeBoolean(locked);
        dest.writeBoolean(debugging);
    }

    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            // Reads back in write order; a missing or extra value would shift every later field.
            Device device = new Device();
            device.notificationId = in.readString();
            device.releaseCycle = in.readInt();
            device.releaseCycleLabel = in.readString();
            device.locked = in.readBoolean();
            device.debugging = in.readBoolean();
            return device;
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };
}
