/*
 * Holds an enable flag, an interval and an allow-local flag, read through getters and transferred
 * as a Parcelable whose fields are filled only by createFromParcel.
 */
package com.brimevia.services.newapiretrofit.models;

import android.os.Parcel;
import android.os.Parcelable;

public class OtaData implements Parcelable {
    private boolean enabled;
    private int interval;
    private boolean allowLocal;

    public boolean getEnabled() {
        return enabled;
    }

    public int getInterval() {
        return interval;
    }

    public boolean isAllowLocal() {
        return allowLocal;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is boolean, int, boolean, and createFromParcel must read this exact
        // interleaving; reading both booleans first would take the int's bytes as a flag and shift
        // every later value.
        dest.writeBoolean(enabled);
        dest.writeInt(interval);
        dest.writeBoolean(allowLocal);
    }

    public static final Creator<OtaData> CREATOR = new Creator<OtaData>() {
        @Override
        public OtaData createFromParcel(Parcel in) {
            OtaData otaData = new OtaData();
            otaData.enabled = in.readBoolean();
            otaData.interval = in.readInt();
            otaData.allowLocal = in.readBoolean();
            return otaData;
        }

        @Override
        public OtaData[] newArray(int size) {
            return new OtaData[size];
        }
    };
}
