/*
 * Pairs an output device's best SoundFormat with its SoundType, both fixed at construction.
 */
package com.brimevia.services.newapiretrofit.models;

public class SoundDevice {
    private SoundFormat format;
    private SoundType type;

    public SoundDevice(SoundFormat format, SoundType type) {
        this.format = format;
        this.type = type;
    }
}
