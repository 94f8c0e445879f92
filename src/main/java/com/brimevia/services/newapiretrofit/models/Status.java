/*
 * Collects the sections of a device status report into one object, each assigned through its own
 * setter. Sections never set stay null, and apart from appEndList none can be read back through a
 * method.
 */
package com.brimevia.services.newapiretrofit.models;

import com.google.gson.JsonObject;

import java.util.List;

public class Status {
    private Identification identification;
    private Bluetooth bluetooth;
    private Power power;
    private Resources resources;
    private Display display;
    private Sound sound;
    private Security security;
    private Apps apps;
    private Location location;
    private Network network;
    /**
     * Entries are raw JsonObjects whose shape is whatever the appending side built. The getter
     * hands out this same list, so changes made through it show in this Status.
     */
    private List<JsonObject> appEndList;

    public void setIdentification(Identification identification) {
        this.identification = identification;
    }

    public void setBluetooth(Bluetooth bluetooth) {
        this.bluetooth = bluetooth;
    }

    public void setPower(Power power) {
        this.power = power;
    }

    public void setResources(Resources resources) {
        this.resources = resources;
    }

    public void setDisplay(Display display) {
        this.display = display;
    }

    public void setSound(Sound sound) {
        this.sound = sound;
    }

    public void setSecurity(Security security) {
        this.security = security;
    }

    public void setApps(Apps apps) {
        this.apps = apps;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setNetwork(Network network) {
        this.network = network;
    }

    public List<JsonObject> getAppEndList() {
        return appEndList;
    }

    public void setAppEndList(List<JsonObject> appEndList) {
        this.appEndList = appEndList;
    }
}
