/*
 * Gson-mapped handshake response holding the id, access and refresh tokens and their lifetimes;
 * AuthRepository stores it and adds each lifetime, converted by secondsInMillis, to currentTime.
 */
package com.brimevia.services.data.model

import com.google.gson.annotations.SerializedName

data class Handshake(
    @SerializedName("id") val id: String,
    @SerializedName("token_type") val tokenType: String,
    @SerializedName("access_token") val accessToken: String,
    @SerializedName("refresh_token") val refreshToken: String,
    @SerializedName("expires_in") val expiresIn: Long,
    @SerializedName("refresh_expires_in") val refreshExpiresIn: Long,
    @SerializedName("gracePeriod") val gracePeriod: Long,
    @SerializedName("lock") val lock: Boolean,
    @SerializedName("timeout") val timeout: Long
)
