/*
 * Gives subclasses static access to the app-wide default SharedPreferences through the
 * DeviceControl application instance, so a preference store needs no Context of its own.
 */
package com.android.devicecontrol.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.devicecontrol.DeviceControl;

/**
 * Base of the app's preference stores: the default SharedPreferences of the application.
 */
public class BasePreferences {

    protected static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(DeviceControl.getInstance());
    }
}
