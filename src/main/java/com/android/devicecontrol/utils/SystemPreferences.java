/*
 * Stores and reads a flag that forces HDMI RGB output in the system settings table as an int, 1
 * for on and 0 for off.
 */
package com.android.devicecontrol.utils;

import android.provider.Settings;

import com.android.devicecontrol.DeviceControl;

public class SystemPreferences extends BasePreferences {

    /**
     * Force HDMI RGB output.
     */
    private final static String FORCE_RGB_OUTPUT = "force_rgb_output";

    public static void setForceHdmiRgbOutput(boolean enable) {
        Settings.System.putInt(DeviceControl.getInstance().getContentResolver(),
                FORCE_RGB_OUTPUT, enable ? 1: 0);
    }

    /**
     * A missing setting reads as the default 0, so it and any stored value other than 1 both
     * return false.
     */
    public static boolean forceHdmiRgbOutput() {
        return Settings.System.getInt(DeviceControl.getInstance().getContentResolver(),
                FORCE_RGB_OUTPUT, 0) == 1;
    }
}
