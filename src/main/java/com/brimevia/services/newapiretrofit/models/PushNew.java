/*
 * Holds an enable flag and a platform string, read through getters and moved between components as
 * a Parcelable.
 */
package com.brimevia.services.newapiretrofit.models;

import android.os.Parcel;
import android.os.Parcelable;

public class PushNew implements Parcelable {
    private boolean enabled;
    private String platform;

    public boolean isEnabled() {
        return enabled;
    }

    public String getPlatform() {
        return platform;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel reads the boolean, then the string, matching this order; a null
        // platform survives the round trip because Parcel's string write and read carry null.
        dest.writeBoolean(enabled);
        dest.writeString(platform);
    }

    public static final Creator<PushNew> CREATOR = new Creator<PushNew>() {
        @Override
        public PushNew createFromParcel(Parcel in) {
            PushNew pushNew = new PushNew();
            pushNew.enabled = in.readBoolean();
            pushNew.platform = in.readString();
            return pushNew;
        }

        @Override
        public PushNew[] newArray(int size) {
            return new PushNew[size];
        }
    };
}
