/*
 * Implements IAuthRepository with shared preferences for local state and AuthApi for tokens.
 * handshake and refresh call the API through request on the injected dispatcher, which defaults to
 * Dispatchers.IO, and return the RequestResult without storing anything. Callers pass the received
 * Handshake to saveHandshake, which writes it with a HandshakeExpiration derived from currentTime.
 * getHandshake and getExpiration read those entries back by parsing the stored strings with Gson.
 */
package com.brimevia.services.data.repository

import android.util.Log
import com.google.gson.Gson
import com.brimevia.services.data.api.AuthApi
import com.brimevia.services.data.model.ApiResponse
import com.brimevia.services.data.model.Handshake
import com.brimevia.services.data.model.HandshakeExpiration
import com.brimevia.services.network.Headers
import com.brimevia.services.network.RequestResult
import com.brimevia.services.network.request
import com.brimevia.services.utils.Preferences
import com.brimevia.services.utils.extensions.isNotNull
import com.brimevia.services.utils.extensions.secondsInMillis
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class AuthRepository(
    private val preferences: Preferences,
    private val api: AuthApi,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : IAuthRepository {

    /**
     * Returns null when nothing is stored under PREF_HANDSHAKE; each call creates a new Gson to
     * parse the string.
     */
    override fun getHandshake(): Handshake? {
        return preferences.sharedPreferences.getString(Preferences.Key.PREF_HANDSHAKE.name, null)
            ?.run { Gson().fromJson(this, Handshake::class.java) }
    }

    override fun getExpiration(): HandshakeExpiration? {
        return preferences.sharedPreferences
            .getString(Preferences.Key.PREF_HANDSHAKE_EXPIRATION.name, null)
            ?.run {
                Gson().fromJson(this, HandshakeExpiration::class.java)
            }
    }

    override suspend fun handshake(
        macAddress: String,
        serialNumber: String
    ): RequestResult<ApiResponse<Handshake>> {
        return request(dispatcher) {
            // The MAC address and serial number go as request headers keyed by Headers values.
            api.handshake(
                mapOf(
                    Headers.MAC_ADDRESS.value to macAddress,
                    Headers.SERIAL_NUMBER.value to serialNumber
                )
            )
        }
    }

    override suspend fun refresh(refreshToken: String): RequestResult<ApiResponse<Handshake>> {
        return request(dispatcher) { api.refresh(refreshToken) }
    }

    /**
     * Example: expiresIn 300 and currentTime 1000000 store an access expiry of 1000000 plus
     * secondsInMillis of 300. A null handshake stores a null expiration, a false handshaked flag
     * and a null id.
     */
    override fun saveHandshake(handshake: Handshake?, code: Int, currentTime: Long) {
        preferences.put<Handshake?>(Preferences.Key.PREF_HANDSHAKE, handshake)
        preferences.putString(Preferences.Key.PREF_HANDSHAKE_ID, handshake?.id)
        preferences.putBoolean(Preferences.Key.PREF_IS_HANDSHAKED, handshake.isNotNull())
        preferences.putInt(Preferences.Key.PREF_HANDSHAKE_CODE, code)
        preferences.put(
            Preferences.Key.PREF_HANDSHAKE_EXPIRATION,
            handshake?.let {
                HandshakeExpiration(
                    it.expiresIn.secondsInMillis + currentTime,
                    currentTime + it.refreshExpiresIn.secondsInMillis
                )
            }
        )
        Log.i(TAG, "handshake saved")
    }

    /**
     * Writes only the handshake and expiration keys, never the id, handshaked flag or code.
     */
    override fun saveHandshake(handshake: Handshake?, currentTime: Long) {
        preferences.put<Handshake?>(Preferences.Key.PREF_HANDSHAKE, handshake)
        preferences.put(
            Preferences.Key.PREF_HANDSHAKE_EXPIRATION,
            handshake?.let {
                HandshakeExpiration(
                    it.expiresIn.secondsInMillis + currentTime,
                    currentTime + it.refreshExpiresIn.secondsInMillis
                )
            }
        )
    }

    companion object {
        const val TAG = "AuthRepository"
    }
}
