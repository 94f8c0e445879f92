/*
 * Retrofit suspend endpoints: handshake posts with caller-built headers and refresh posts the
 * refresh token as a form field. Both return the Handshake inside the ApiResponse envelope, so a
 * non-2xx reply is thrown rather than returned.
 */
package com.brimevia.services.data.api

import com.brimevia.services.data.model.ApiResponse
import com.brimevia.services.data.model.Handshake
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.HeaderMap
import retrofit2.http.POST

interface AuthApi {

    @POST("v1/handshake")
    suspend fun handshake(@HeaderMap headers: Map<String, String>): ApiResponse<Handshake>

    @FormUrlEncoded
    @POST("v1/refresh")
    suspend fun refresh(@Field("refresh_token") refreshToken: String): ApiResponse<Handshake>
}
