/*
 * Declares a Retrofit endpoint that sends push data by HTTP PUT and receives push data back.
 */
package com.android.devicecontrol.data.api

import com.brimevia.services.newapiretrofit.models.PushyData
import retrofit2.http.Body
import retrofit2.http.PUT

interface NotificationApi {
    @PUT("v1/push/set")
    suspend fun setPushyData(@Body pushyData: PushyData): PushyData
}
