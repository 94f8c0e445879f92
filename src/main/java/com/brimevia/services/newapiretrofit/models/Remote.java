/*
 * Holds enabled and async flags, read through getters and transferred between components as a
 * Parcelable.
 */
package com.brimevia.services.newapiretrofit.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Remote implements Parcelable {
    private boolean enabled;
    private boolean async;

    public boolean getEnabled() {
        return enabled;
    }

    public boolean isAsync() {
        return async;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Both values are booleans, so createFromParcel must follow this write order; a swap on
        // one side would exchange the flags without any error.
        dest.writeBoolean(enabled);
        dest.writeBoolean(async);
    }

    public static final Creator<Remote> CREATOR = new Creator<Remote>() {
        @Override
        public Remote createFromParcel(Parcel in) {
            Remote remote = new Remote();
            remote.enabled = in.readBoolean();
            remote.async = in.readBoolean();
            return remote;
        }

        @Override
        public Remote[] newArray(int size) {
            return new Remote[size];
        }
    };
}
