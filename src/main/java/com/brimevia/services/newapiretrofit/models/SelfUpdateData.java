/*
 * Holds two AppData entries, deviceControl and ota, exposed through getters only, and prints them
 * as JSON through Gson.
 */
package com.brimevia.services.newapiretrofit.models;

import com.google.gson.Gson;

public class SelfUpdateData {
    private AppData deviceControl;
    private AppData ota;

    public AppData getDeviceControl() {
        return deviceControl;
    }

    public AppData getOta() {
        return ota;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
