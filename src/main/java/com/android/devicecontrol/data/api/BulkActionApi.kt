/*
 * Declares a Retrofit endpoint that sends a bulk action confirmation to the server by HTTP PUT.
 */
package com.android.devicecontrol.data.api

import com.android.devicecontrol.data.network.model.BulkActionConfirmation
import retrofit2.http.Body
import retrofit2.http.PUT

interface BulkActionApi {
    @PUT("v1/bulkactions/confirm")
    suspend fun confirm(@Body bulkActionConfirmation: BulkActionConfirmation)
}
