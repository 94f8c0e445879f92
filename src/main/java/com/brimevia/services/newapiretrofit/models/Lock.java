/*
 * Holds four boolean device-state flags and an interval, read through getters and passed between
 * components as a Parcelable; the shown code fills the fields only in createFromParcel.
 */
package com.brimevia.services.newapiretrofit.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Lock implements Parcelable {
    private boolean developerMode;
    private boolean usbDebug;
    private boolean bootloaderUnlocked;
    private boolean root;
    private int interval; // minutes

    public boolean isDeveloperMode() {
        return developerMode;
    }

    public boolean isUsbDebug() {
        return usbDebug;
    }

    public boolean isBootloaderUnlocked() {
        return bootloaderUnlocked;
    }

    public boolean isRoot() {
        return root;
    }

    public int getInterval() {
        return interval;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Four booleans are followed by one int, and createFromParcel must read in exactly this
        // sequence. Swapping two boolean lines on one side would exchange those flags without any
        // error, so root could come back as bootloaderUnlocked.
        dest.writeBoolean(developerMode);
        dest.writeBoolean(usbDebug);
        dest.writeBoolean(bootloaderUnlocked);
        dest.writeBoolean(root);
        dest.writeInt(interval);
    }

    public static final Creator<Lock> CREATOR = new Creator<Lock>() {
        @Override
        public Lock createFromParcel(Parcel in) {
            Lock lock = new Lock();
            lock.developerMode = in.readBoolean();
            lock.usbDebug = in.readBoolean();
            lock.bootloaderUnlocked = in.readBoolean();
            lock.root = in.readBoolean();
            lock.interval = in.readInt();
            return lock;
        }

        @Override
        public Lock[] newArray(int size) {
            return new Lock[size];
        }
    };
}
