/*
 * Reads and writes the app's default SharedPreferences by key from static methods, fetching the
 * preferences object again on each call. saveInPreferences and getFromPreferences pair up to store
 * objects through the shared GsonInstance.
 */
package com.brimevia.services.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static access to the default SharedPreferences. Objects are stored as Gson JSON strings.
 */
public class PreferenceUtils {

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        // apply updates the in-memory map at once and writes to disk in the background, so a read
        // right after a save already sees the new value.
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        // A missing key reads as false here, as 0L in getLong and as null in getString. These
        // cannot be told apart from a stored false, 0 or removed value.
        return preferences(context).getBoolean(key, false);
    }

    public static void saveString(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key) {
        return preferences(context).getString(key, null);
    }

    public static void saveLong(Context context, String key, long value) {
        preferences(context).edit().putLong(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        return preferences(context).getLong(key, 0L);
    }

    /**
     * A null value removes the key, so getFromPreferences returns null afterwards.
     */
    public static void saveInPreferences(Context context, String key, Object value) {
        if (value == null) {
            preferences(context).edit().remove(key).apply();
        } else {
            preferences(context).edit()
                    .putString(key, GsonInstance.getInstance().getGson().toJson(value)).apply();
        }
    }

    public static <T> T getFromPreferences(Context context, String key, Class<T> type) {
        String json = preferences(context).getString(key, null);
        // A key written by saveString holds plain text rather than JSON, so reading it here with
        // an object type fails inside Gson.
        return json == null ? null : GsonInstance.getInstance().getGson().fromJson(json, type);
    }
}
