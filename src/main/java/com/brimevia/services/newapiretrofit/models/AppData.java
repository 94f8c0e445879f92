/*
 * Describes one app to install, decoded from the apps reply, and carries it across components as a
 * Parcelable. Gson fills the private fields directly, and only two setters exist for changes made
 * afterwards. writeToParcel and CREATOR must keep exactly the same field order, because a Parcel
 * reads values back by position and not by name.
 */
package com.brimevia.services.newapiretrofit.models;

import android.os.Parcel;
import android.os.Parcelable;

public class AppData implements Parcelable {
    private String id;
    private String packageName;
    private String versionCode;
    private String versionName;
    private String apkPath;
    /**
     * An int, so a file size above Integer.MAX_VALUE (2147483647 bytes) cannot be held here.
     */
    private int fileSize;
    private boolean clearData;
    private boolean uninstallPrevious;
    private boolean replaceExisting;
    private boolean allowTestPackage;
    private boolean allowDowngrade;
    /**
     * Kept as the raw string from the reply; nothing in this class parses it.
     */
    private String launchDateTime;

    public String getId() {
        return id;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getApkPath() {
        return apkPath;
    }

    public int getFileSize() {
        return fileSize;
    }

    public boolean isClearData() {
        return clearData;
    }

    public boolean isUninstallPrevious() {
        return uninstallPrevious;
    }

    public void setUninstallPrevious(boolean uninstallPrevious) {
        this.uninstallPrevious = uninstallPrevious;
    }

    public boolean isReplaceExisting() {
        return replaceExisting;
    }

    public boolean isAllowTestPackage() {
        return allowTestPackage;
    }

    public boolean isAllowDowngrade() {
        return allowDowngrade;
    }

    public String getLaunchDateTime() {
        return launchDateTime;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special-content flag is reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This sequence defines the layout: five strings, an int, five booleans, then a string,
        // exactly as createFromParcel reads them. A new field must go in at the same position in
        // both.
        dest.writeString(id);
        dest.writeString(packageName);
        dest.writeString(versionCode);
        dest.writeString(versionName);
        dest.writeString(apkPath);
        dest.writeInt(fileSize);
        // Parcel.writeBoolean and readBoolean exist only from Android API level 29.
        dest.writeBoolean(clearData);
        dest.writeBoolean(uninstallPrevious);
        dest.writeBoolean(replaceExisting);
        dest.writeBoolean(allowTestPackage);
        dest.writeBoolean(allowDowngrade);
        dest.writeString(launchDateTime);
    }

    public static final Creator<AppData> CREATOR = new Creator<AppData>() {
        @Override
        public AppData createFromParcel(Parcel in) {
            // Uses the implicit no-argument constructor and assigns the private fields directly,
            // which the nested anonymous class is allowed to do.
            AppData appData = new AppData();
            appData.id = in.readString();
            appData.packageName = in.readString();
            appData.versionCode = in.readString();
            appData.versionName = in.readString();
            appData.apkPath = in.readString();
            appData.fileSize = in.readInt();
            appData.clearData = in.readBoolean();
            appData.uninstallPrevious = in.readBoolean();
            appData.replaceExisting = in.readBoolean();
            appData.allowTestPackage = in.readBoolean();
            appData.allowDowngrade = in.readBoolean();
            appData.launchDateTime = in.readString();
            return appData;
        }

        @Override
        public AppData[] newArray(int size) {
            // Returns an array of nulls for the Parcel machinery to fill.
            return new AppData[size];
        }
    };
}
