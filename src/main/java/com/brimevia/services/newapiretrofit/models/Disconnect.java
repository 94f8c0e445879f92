/*
 * Holds a lock flag and a grace period, read through getters and carried between Android
 * components as a Parcelable. The shown code assigns the fields only inside createFromParcel, so
 * an instance built with new reads false and zero.
 */
package com.brimevia.services.newapiretrofit.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Disconnect implements Parcelable {
    private boolean lock;
    private int gracePeriod; // days

    public boolean getLock() {
        return lock;
    }

    public int getGraceperiod() {
        return gracePeriod;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean is written before the int, and createFromParcel reads them in that same
        // order; if one side changed order, the parcel would be misread.
        dest.writeBoolean(lock);
        dest.writeInt(gracePeriod);
    }

    public static final Creator<Disconnect> CREATOR = new Creator<Disconnect>() {
        @Override
        public Disconnect createFromParcel(Parcel in) {
            Disconnect disconnect = new Disconnect();
            disconnect.lock = in.readBoolean();
            disconnect.gracePeriod = in.readInt();
            return disconnect;
        }

        @Override
        public Disconnect[] newArray(int size) {
            return new Disconnect[size];
        }
    };
}
