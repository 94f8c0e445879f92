/*
 * Describes a maintenance setting: an enable flag, flags for including apps and forced OTA, and
 * start and end time strings. It can move between components as a Parcelable and print itself as
 * JSON. There are only getters, so in the shown code values arrive only through createFromParcel.
 */
package com.brimevia.services.newapiretrofit.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

public class MaintenanceData implements Parcelable {
    private boolean enabled;
    private boolean includeApps;
    private boolean includeOTAForce;
    // ISO date-times; only the time of day counts
    private String startTime;
    private String endTime;

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isIncludeApps() {
        return includeApps;
    }

    public boolean isIncludeOTAForce() {
        return includeOTAForce;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    @Override
    public String toString() {
        // Gson serializes the same five fields that the parcel carries, and by default omits
        // startTime or endTime while they are null.
        return new Gson().toJson(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order is three booleans, then two strings, and createFromParcel reads the same
        // order. Swapping the two string lines on one side would exchange startTime and endTime
        // without any error.
        dest.writeBoolean(enabled);
        dest.writeBoolean(includeApps);
        dest.writeBoolean(includeOTAForce);
        dest.writeString(startTime);
        dest.writeString(endTime);
    }

    public static final Creator<MaintenanceData> CREATOR = new Creator<MaintenanceData>() {
        @Override
        public MaintenanceData createFromParcel(Parcel in) {
            MaintenanceData maintenanceData = new MaintenanceData();
            maintenanceData.enabled = in.readBoolean();
            maintenanceData.includeApps = in.readBoolean();
            maintenanceData.includeOTAForce = in.readBoolean();
            maintenanceData.startTime = in.readString();
            maintenanceData.endTime = in.readString();
            return maintenanceData;
        }

        @Override
        public MaintenanceData[] newArray(int size) {
            return new MaintenanceData[size];
        }
    };
}
