/*
 * One Retrofit suspend call that fetches a file's metadata by id, with the id substituted into the
 * path.
 */
package com.brimevia.services.data.api

import com.brimevia.services.data.model.ApiResponse
import com.brimevia.services.data.model.sync.File
import retrofit2.http.GET
import retrofit2.http.Path

interface SyncApi {

    @GET("v1/files/{fileId}")
    suspend fun file(@Path("fileId") fileId: String): ApiResponse<File>
}
