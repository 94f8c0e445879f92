/*
 * Collects display properties, a resolution string plus integer density, CEC, HDMI status and
 * color values, through setters with no getters. toString turns whatever has been set into JSON
 * with Gson.
 */
package com.brimevia.services.newapiretrofit.models;

import com.google.gson.Gson;

public class Display {
    private String resolution;
    private int density;
    private int cec;
    private int hdmiStatus;
    private int color;

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public void setDensity(int density) {
        this.density = density;
    }

    public void setCec(int cec) {
        this.cec = cec;
    }

    public void setHdmiStatus(int hdmiStatus) {
        this.hdmiStatus = hdmiStatus;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
