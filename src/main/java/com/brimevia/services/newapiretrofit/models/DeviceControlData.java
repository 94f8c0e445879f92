/*
 * Carries a version, package name and build number, each filled through its own setter, and
 * toString renders whatever is set as JSON with a fresh Gson instance.
 */
package com.brimevia.services.newapiretrofit.models;

import com.google.gson.Gson;

public class DeviceControlData {
    private String version;
    private String packageName;
    private String buildNumber;

    public void setVersion(String version) {
        this.version = version;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setBuildNumber(String buildNumber) {
        this.buildNumber = buildNumber;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
