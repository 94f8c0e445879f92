/*
 * Gathers identifying values: serial number, MAC, Android and kernel versions, session, device
 * name, model and build number, through setters only. toString serializes them with Gson, which by
 * default leaves out fields still null, so a partly filled object yields JSON with only the keys
 * that were set.
 */
package com.brimevia.services.newapiretrofit.models;

import com.google.gson.Gson;

public class Identification {
    private String serialNumber;
    private String macAddress;
    private String androidVersion;
    private String kernelVersion;
    private String session;
    private String deviceName;
    private String model;
    private String buildNumber;

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setAndroidVersion(String androidVersion) {
        this.androidVersion = androidVersion;
    }

    public void setKernelVersion(String kernelVersion) {
        this.kernelVersion = kernelVersion;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setBuildNumber(String buildNumber) {
        this.buildNumber = buildNumber;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
