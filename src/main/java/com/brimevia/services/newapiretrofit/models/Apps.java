/*
 * Outgoing report of installed package names plus a MediaApp, filled through setters; toString
 * renders it as JSON with a new Gson.
 */
package com.brimevia.services.newapiretrofit.models;

import com.google.gson.Gson;

import java.util.List;

public class Apps {
    private List<String> installedApps;
    private MediaApp mediaApp;

    public void setInstalledApps(List<String> installedApps) {
        this.installedApps = installedApps;
    }

    public void setMediaApp(MediaApp mediaApp) {
        this.mediaApp = mediaApp;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
