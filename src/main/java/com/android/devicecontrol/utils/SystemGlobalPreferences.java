/*
 * Writes a flag that disables key events to the global settings table as 1 or 0, through the
 * application's content resolver.
 */
package com.android.devicecontrol.utils;

import android.provider.Settings;

import com.android.devicecontrol.DeviceControl;

public class SystemGlobalPreferences extends BasePreferences {

    private final static String PREF_DISABLE_KEY_EVENTS = "key_events_disabled";

    public static void setDisableKeyEvents(boolean disable) {
        Settings.Global.putInt(DeviceControl.getInstance().getContentResolver(),
                PREF_DISABLE_KEY_EVENTS, disable ? 1: 0);
    }
}
