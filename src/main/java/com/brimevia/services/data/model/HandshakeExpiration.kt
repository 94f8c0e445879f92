package com.brimevia.services.data.model

/**
 * Absolute expiry times in epoch milliseconds of the access and the refresh token.
 */
data class HandshakeExpiration(
    val expiration: Long,
    val refreshExpiration: Long
)
