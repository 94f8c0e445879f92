/*
 * Carries, as a Parcelable, whether a speed test is enabled and which server it uses. There are no
 * setters, so an instance built with new stays disabled with a null server until it is read from a
 * parcel.
 */
package com.brimevia.services.newapiretrofit.models;

import android.os.Parcel;
import android.os.Parcelable;

public class SpeedTest implements Parcelable {
    private boolean enabled;
    private String server;

    public boolean getEnabled() {
        return enabled;
    }

    public String getServer() {
        return server;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBoolean(enabled);
        dest.writeString(server);
    }

    /**
     * createFromParcel reads the fields in the same order writeToParcel wrote them.
     * Parcel.readBoolean and writeBoolean exist only from API 29.
     */
    public static final Creator<SpeedTest> CREATOR = new Creator<SpeedTest>() {
        @Override
        public SpeedTest createFromParcel(Parcel in) {
            SpeedTest speedTest = new SpeedTest();
            speedTest.enabled = in.readBoolean();
            speedTest.server = in.readString();
            return speedTest;
        }

        @Override
        public SpeedTest[] newArray(int size) {
            return new SpeedTest[size];
        }
    };
}
