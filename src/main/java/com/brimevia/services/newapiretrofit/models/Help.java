/*
 * Holds two status-report switches, read through is-getters and passed across component boundaries
 * as a Parcelable. The shown code sets them only in createFromParcel.
 */
package com.brimevia.services.newapiretrofit.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Help implements Parcelable {
    private boolean shareAppInstallsWithStatusReport;
    private boolean allowUserToDisableStatusReport;

    public boolean isShareAppInstallsWithStatusReport() {
        return shareAppInstallsWithStatusReport;
    }

    public boolean isAllowUserToDisableStatusReport() {
        return allowUserToDisableStatusReport;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Both values are booleans, so createFromParcel must read in exactly this order; a swap on
        // one side would silently exchange the two flags instead of failing.
        dest.writeBoolean(shareAppInstallsWithStatusReport);
        dest.writeBoolean(allowUserToDisableStatusReport);
    }

    public static final Creator<Help> CREATOR = new Creator<Help>() {
        @Override
        public Help createFromParcel(Parcel in) {
            Help help = new Help();
            help.shareAppInstallsWithStatusReport = in.readBoolean();
            help.allowUserToDisableStatusReport = in.readBoolean();
            return help;
        }

        @Override
        public Help[] newArray(int size) {
            return new Help[size];
        }
    };
}
