/*
 * Outgoing Bluetooth summary: an enabled flag plus counts of paired and available devices, set by
 * callers and rendered as JSON by toString.
 */
package com.brimevia.services.newapiretrofit.models;

import com.google.gson.Gson;

public class Bluetooth {
    /**
     * Gson serializes by field name, so the JSON key is isEnabled, not enabled.
     */
    private boolean isEnabled;
    private int pairedDevices;
    private int availableDevices;

    public void setIsEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    public void setPairedDevices(int pairedDevices) {
        this.pairedDevices = pairedDevices;
    }

    public void setAvailableDevices(int availableDevices) {
        this.availableDevices = availableDevices;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
