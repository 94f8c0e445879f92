package com.android.devicecontrol.remoteassistance;

/**
 * The Class R is used for store fields with resource ids
 */
public final class R {
    private R() {
        // Private constructor
    }
}
