/*
 * Contract for device handshake state: handshake and refresh are suspend network calls returning
 * RequestResult, while the getters and saveHandshake overloads read and write stored values
 * synchronously.
 */
package com.brimevia.services.data.repository

import com.brimevia.services.data.model.ApiResponse
import com.brimevia.services.data.model.Handshake
import com.brimevia.services.data.model.HandshakeExpiration
import com.brimevia.services.network.RequestResult

interface IAuthRepository {

    fun getHandshake(): Handshake?

    fun getExpiration(): HandshakeExpiration?

    suspend fun handshake(
        macAddress: String,
        serialNumber: String
    ): RequestResult<ApiResponse<Handshake>>

    suspend fun refresh(refreshToken: String): RequestResult<ApiResponse<Handshake>>

    fun saveHandshake(handshake: Handshake?, code: Int, currentTime: Long)

    fun saveHandshake(handshake: Handshake?, currentTime: Long)
}
