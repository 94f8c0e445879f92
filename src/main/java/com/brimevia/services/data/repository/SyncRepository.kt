/*
 * Fetches one sync file through SyncApi on the injected dispatcher and returns it as an
 * ApiResponse. A successful request passes its data through unchanged. A failed one becomes an
 * ApiResponse with no data and an error, taken from the server's error body when present or
 * otherwise built from the HTTP status.
 */
package com.brimevia.services.data.repository

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.brimevia.services.data.api.SyncApi
import com.brimevia.services.data.model.ApiError
import com.brimevia.services.data.model.ApiErrorStatus
import com.brimevia.services.data.model.ApiResponse
import com.brimevia.services.data.model.sync.File
import com.brimevia.services.network.RequestResult
import com.brimevia.services.network.request
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import retrofit2.HttpException

class SyncRepository(
    private val api: SyncApi,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) : ISyncRepository {

    override suspend fun file(fileId: String): ApiResponse<File> {
        return when (val response = request(dispatcher) { api.file(fileId) }) {
            is RequestResult.Error -> {
                // Only HTTP failures carry a status code and body; any other failure leaves error
                // null, so the built ApiError gets null statusCode and message.
                val error = response.error as? HttpException
                val apiResponse =
                    error?.response()?.errorBody()?.string()?.let { errorBody ->
                        val type = object : TypeToken<ApiResponse<File>>() {}.type
                        // The error body is read as the same envelope so a server-supplied error
                        // wins over the one built below.
                        Gson().fromJson<ApiResponse<File>>(errorBody, type)
                    }
                ApiResponse(
                    null,
                    apiResponse?.error ?: ApiError(
                        status = ApiErrorStatus.fromCode(error?.code()),
                        statusCode = error?.code()?.toString(),
                        message = error?.message
                    )
                )
            }
            is RequestResult.Success -> {
                response.data
            }
        }
    }

}
