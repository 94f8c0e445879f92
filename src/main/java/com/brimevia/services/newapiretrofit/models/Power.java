/*
 * Holds uptime and boot time as longs and a battery level as an int, set through setters; toString
 * prints them as JSON via Gson.
 */
package com.brimevia.services.newapiretrofit.models;

import com.google.gson.Gson;

public class Power {
    private long upTime;
    private long bootTime;
    private int batteryLevel;

    public void setUpTime(long upTime) {
        this.upTime = upTime;
    }

    public void setBootTime(long bootTime) {
        this.bootTime = bootTime;
    }

    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
