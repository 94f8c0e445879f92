/*
 * Holds a release cycle number with a getter and setter, and a label with only a getter, so the
 * label is never assigned here.
 */
package com.brimevia.services.newapiretrofit.models;

public class ReleaseData {
    private int releaseCycle;
    private String releaseCycleLabel;

    public int getReleaseCycle() {
        return releaseCycle;
    }

    public void setReleaseCycle(int releaseCycle) {
        this.releaseCycle = releaseCycle;
    }

    public String getReleaseCycleLabel() {
        return releaseCycleLabel;
    }
}
