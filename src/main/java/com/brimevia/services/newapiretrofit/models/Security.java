/*
 * Groups Drm and Mediacas objects with developer and debug mode flags and an hdcp string, all set
 * through setters. toString serializes the whole nested structure as JSON via Gson.
 */
package com.brimevia.services.newapiretrofit.models;

import com.google.gson.Gson;

public class Security {
    private Drm drm;
    private boolean developerModeEnabled;
    private boolean debugModeEnabled;
    private String hdcp;
    private Mediacas mediacas;

    public void setDrm(Drm drm) {
        this.drm = drm;
    }

    public void setDeveloperModeEnabled(boolean developerModeEnabled) {
        this.developerModeEnabled = developerModeEnabled;
    }

    public void setDebugModeEnabled(boolean debugModeEnabled) {
        this.debugModeEnabled = debugModeEnabled;
    }

    public void setHdcp(String hdcp) {
        this.hdcp = hdcp;
    }

    public void setMediacas(Mediacas mediacas) {
        this.mediacas = mediacas;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
