/*
 * Per-core CPU entry, filled through setters and sent inside the cores list of Cpu. The status and
 * the three frequencies are plain ints, and no units are defined here.
 */
package com.brimevia.services.newapiretrofit.models;

public class CoresItem {
    private String id;
    private int status;
    private int currentFrequency;
    private int minFrequency;
    private int maxFrequency;

    public void setId(String id) {
        this.id = id;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setCurrentFrequency(int currentFrequency) {
        this.currentFrequency = currentFrequency;
    }

    public void setMinFrequency(int minFrequency) {
        this.minFrequency = minFrequency;
    }

    public void setMaxFrequency(int maxFrequency) {
        this.maxFrequency = maxFrequency;
    }
}
