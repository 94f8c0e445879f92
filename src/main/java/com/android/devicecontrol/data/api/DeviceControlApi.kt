/*
 * Declares a Retrofit endpoint that sends release data by HTTP PUT and gets back release data
 * wrapped in ApiResponse.
 */
package com.android.devicecontrol.data.api

import com.brimevia.services.data.model.ApiResponse
import com.brimevia.services.newapiretrofit.models.ReleaseData
import retrofit2.http.Body
import retrofit2.http.PUT

interface DeviceControlApi {
    @PUT("v1/release/set")
    suspend fun setReleaseCycle(@Body release: ReleaseData): ApiResponse<ReleaseData>
}
