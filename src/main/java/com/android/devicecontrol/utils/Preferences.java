/*
 * Static typed getters and setters for boolean, int and long values over the store
 * BasePreferences.getPreferences returns. Each getter returns defaultValue when the key is absent.
 * Each save uses apply, which updates memory at once and writes to disk in the background without
 * reporting failure.
 */
package com.android.devicecontrol.utils;

/**
 * The app's own key/value store (apart from the services' PreferenceUtils), over BasePreferences.
 */
public class Preferences extends BasePreferences {

    public static boolean getBooleanPreference(String key, boolean defaultValue) {
        return getPreferences().getBoolean(key, defaultValue);
    }

    public static void saveBooleanPreference(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static int getIntPreference(String key, int defaultValue) {
        return getPreferences().getInt(key, defaultValue);
    }

    public static void saveIntPreference(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public static long getLongPreference(String key, long defaultValue) {
        return getPreferences().getLong(key, defaultValue);
    }

    public static void saveLongPreference(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }
}
