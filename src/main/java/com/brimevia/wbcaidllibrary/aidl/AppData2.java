/*
 * Carries a package name, launch type and launch parameter as a Parcelable. The Parcel constructor
 * reads the three strings in the exact order writeToParcel writes them, so both must change
 * together.
 */
package com.brimevia.wbcaidllibrary.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A persistent app as the launcher receives it through ICallback.
 */
public class AppData2 implements Parcelable {
    private String packageName;
    private String launchType;
    private String launchParameter;

    /**
     * All three fields start null. writeString and readString carry null through, so an empty
     * instance survives a round trip unchanged.
     */
    public AppData2() {
    }

    protected AppData2(Parcel in) {
        packageName = in.readString();
        launchType = in.readString();
        launchParameter = in.readString();
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    /**
     * The lowercase l in getlaunchType and its siblings is part of the public names callers use,
     * so renaming them breaks those callers.
     */
    public String getlaunchType() {
        return launchType;
    }

    public void setlaunchType(String launchType) {
        this.launchType = launchType;
    }

    public String getlaunchParameter() {
        return launchParameter;
    }

    public void setlaunchParameter(String launchParameter) {
        this.launchParameter = launchParameter;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(launchType);
        dest.writeString(launchParameter);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AppData2> CREATOR = new Creator<AppData2>() {
        @Override
        public AppData2 createFromParcel(Parcel in) {
            return new AppData2(in);
        }

        @Override
        public AppData2[] newArray(int size) {
            return new AppData2[size];
        }
    };
}
