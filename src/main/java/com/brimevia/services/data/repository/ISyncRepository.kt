/*
 * Contract for fetching a sync File by id, as a suspend call declared to throw IOException plus a
 * callback form with a default body for Java callers. The callback form launches on a new
 * IO-dispatched scope and calls one of onError or onSuccess.
 */
package com.brimevia.services.data.repository

import com.brimevia.services.data.model.ApiError
import com.brimevia.services.data.model.ApiResponse
import com.brimevia.services.data.model.sync.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.IOException

interface ISyncRepository {

    @Throws(IOException::class)
    suspend fun file(fileId: String): ApiResponse<File>

    @Deprecated("Just to make use on Java easier")
    fun file(
        fileId: String,
        onError: (ApiError) -> Unit,
        onSuccess: (File) -> Unit
    ) {
        CoroutineScope(Dispatchers.IO).launch {
            // A thrown failure is printed and replaced by a response carrying its message, so the
            // onError branch runs.
            runCatching { file(fileId) }
                .also { it.exceptionOrNull()?.printStackTrace() }
                .getOrElse { ApiResponse(null, ApiError(additionalErrorInfo = it.message)) }
                .run {
                    // Callbacks run on an IO dispatcher thread, not the caller's thread.
                    data?.also(onSuccess) ?: onError(error)
                }
        }
    }
}
