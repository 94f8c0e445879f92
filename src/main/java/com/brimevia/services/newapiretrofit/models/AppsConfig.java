/*
 * App scheduling settings, decoded from JSON and carried as a Parcelable inside ConfigDataNew. Its
 * three values are written and read in the same order: enabled, interval, updateOnly.
 */
package com.brimevia.services.newapiretrofit.models;

import android.os.Parcel;
import android.os.Parcelable;

public class AppsConfig implements Parcelable {
    private boolean enabled;
    private int interval; // hours
    private boolean updateOnly;

    public boolean getEnabled() {
        return enabled;
    }

    public int getInterval() {
        return interval;
    }

    public boolean isUpdateOnly() {
        return updateOnly;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must match the read order in createFromParcel; a Parcel keeps no field names, so
        // reordering would give the values to the wrong fields without any error.
        dest.writeBoolean(enabled);
        dest.writeInt(interval);
        dest.writeBoolean(updateOnly);
    }

    public static final Creator<AppsConfig> CREATOR = new Creator<AppsConfig>() {
        @Override
        public AppsConfig createFromParcel(Parcel in) {
            AppsConfig appsConfig = new AppsConfig();
            appsConfig.enabled = in.readBoolean();
            appsConfig.interval = in.readInt();
            appsConfig.updateOnly = in.readBoolean();
            return appsConfig;
        }

        @Override
        public AppsConfig[] newArray(int size) {
            return new AppsConfig[size];
        }
    };
}
