package com.android.devicecontrol.database;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * An app installed from the backend's list, keyed by its backend id; installationDate is an ISO date-time.
 */
@Entity
public class AppEntity {

    @PrimaryKey
    @NonNull
    private String id = "";
    private String packageName;
    private String versionCode;
    private String installationDate;

    @NonNull
    public String getId() {
        return id;
    }

    public void setId(@NonNull String id) {
        this.id = id;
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

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getInstallationDate() {
        return installationDate;
    }

    public void setInstallationDate(String installationDate) {
        this.installationDate = installationDate;
    }

    @NonNull
    @Override
    public String toString() {
        return "AppEntity{id=" + id + ", packageName=" + packageName + ", versionCode=" + versionCode
                + ", installationDate=" + installationDate + "}";
    }
}
