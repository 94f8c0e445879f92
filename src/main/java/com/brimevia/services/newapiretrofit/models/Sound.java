/*
 * Holds a volume, a dolby flag, SoundFormat and SoundType values and a list of SoundDevice
 * entries. All are set through setters, only format can be read back, and toString serializes
 * everything, the list included, as JSON.
 */
package com.brimevia.services.newapiretrofit.models;

import com.google.gson.Gson;

import java.util.List;

public class Sound {
    private int volume;
    private boolean dolby;
    private SoundFormat format;
    private SoundType outputType;
    private List<SoundDevice> devices;

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setDolby(boolean dolby) {
        this.dolby = dolby;
    }

    public SoundFormat getFormat() {
        return format;
    }

    public void setFormat(SoundFormat format) {
        this.format = format;
    }

    public void setOutputType(SoundType outputType) {
        this.outputType = outputType;
    }

    /**
     * The caller's list reference is stored without copying, so later changes to that list show up
     * in the JSON.
     */
    public void setDevices(List<SoundDevice> devices) {
        this.devices = devices;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
