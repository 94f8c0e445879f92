/*
 * Maps a Configuration's wide-gamut and HDR flags onto one of four constants whose value runs from
 * 0 to 3.
 */
package com.brimevia.services.newapiretrofit.models;

import android.content.res.Configuration;

/**
 * Screen color mode from Configuration.colorMode; the value is a bit set: 1 wide gamut, 2 HDR.
 */
public enum DisplayColorMode {
    STANDARD(0), WIDE_COLOR_GAMUT(1), HDR(2), HDR_WIDE_COLOR_GAMUT(3);

    private final int value;

    DisplayColorMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public static DisplayColorMode fromConfiguration(Configuration configuration) {
        // The array index is the ordinal, not value, so the constants must keep this order: wide
        // gamut alone gives 1+0 = 1, WIDE_COLOR_GAMUT, and both flags give 1+2 = 3,
        // HDR_WIDE_COLOR_GAMUT.
        return values()[(configuration.isScreenWideColorGamut() ? 1 : 0)
                + (configuration.isScreenHdr() ? 2 : 0)];
    }
}
