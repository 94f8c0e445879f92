/*
 * Records two DRM presence flags, for PlayReady and Widevine, as booleans set through setters with
 * no getters.
 */
package com.brimevia.services.newapiretrofit.models;

public class Drm {
    private boolean hasPlayready;
    private boolean hasWidevine;

    public void setHasPlayready(boolean hasPlayready) {
        this.hasPlayready = hasPlayready;
    }

    public void setHasWidevine(boolean hasWidevine) {
        this.hasWidevine = hasWidevine;
    }
}
