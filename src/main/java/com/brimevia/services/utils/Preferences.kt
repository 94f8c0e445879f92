/*
 * Wraps a given SharedPreferences with enum-typed keys and stores each value under the constant's
 * name: Key.PREF_HANDSHAKE_ID is saved as "PREF_HANDSHAKE_ID". Renaming a constant therefore
 * orphans what was saved under it.
 */
package com.brimevia.services.utils

import android.content.SharedPreferences

/**
 * Typed keys over the services SharedPreferences. Objects are stored as Gson JSON; null removes.
 */
class Preferences(val sharedPreferences: SharedPreferences) {

    enum class Key {
        PREF_HANDSHAKE,
        PREF_HANDSHAKE_EXPIRATION,
        PREF_HANDSHAKE_ID,
        PREF_IS_HANDSHAKED,
        PREF_HANDSHAKE_CODE
    }

    fun <T> put(key: Key, value: T) {
        // A null value reaches putString as null, which SharedPreferences treats the same as
        // removing the key.
        putString(key, value?.let { GsonInstance.getInstance().gson.toJson(it) })
    }

    fun putString(key: Key, value: String?) {
        sharedPreferences.edit().putString(key.name, value).apply()
    }

    fun putBoolean(key: Key, value: Boolean) {
        sharedPreferences.edit().putBoolean(key.name, value).apply()
    }

    fun putInt(key: Key, value: Int) {
        sharedPreferences.edit().putInt(key.name, value).apply()
    }
}
