/*
 * Switches to the receiving dispatcher for block and resumes the caller with a RequestResult, so
 * callers branch on Success or Error instead of catching.
 */
package com.android.devicecontrol.utils.coroutines

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Runs block on this dispatcher; an Exception becomes RequestResult.Error instead of being thrown.
 */
suspend fun <T> CoroutineDispatcher.request(block: suspend () -> T): RequestResult<T> =
    withContext(this) {
        try {
            RequestResult.Success(block())
        } catch (e: Exception) {
            RequestResult.Error(e)
        }
    }
