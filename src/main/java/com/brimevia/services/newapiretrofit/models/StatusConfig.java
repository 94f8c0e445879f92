/*
 * Carries the status reporting interval as a Parcelable holding one int. There is no setter, so an
 * instance made with new reports 0 until one is read from a parcel.
 */
package com.brimevia.services.newapiretrofit.models;

import android.os.Parcel;
import android.os.Parcelable;

public class StatusConfig implements Parcelable {
    private int interval; // minutes

    public int getInterval() {
        return interval;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(interval);
    }

    /**
     * The parcel holds only that int, so reading and writing stay in step as long as both touch
     * interval alone.
     */
    public static final Creator<StatusConfig> CREATOR = new Creator<StatusConfig>() {
        @Override
        public StatusConfig createFromParcel(Parcel in) {
            StatusConfig statusConfig = new StatusConfig();
            statusConfig.interval = in.readInt();
            return statusConfig;
        }

        @Override
        public StatusConfig[] newArray(int size) {
            return new StatusConfig[size];
        }
    };
}
