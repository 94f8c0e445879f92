/*
 * Runs a suspending call on a coroutine context (IO by default) and wraps the outcome in
 * RequestResult, printing the stack trace and returning Error when an Exception is thrown. request
 * makes one attempt, while requestRetry re-runs the call with exponential backoff before giving
 * up.
 */
package com.brimevia.services.network

import kotlin.coroutines.CoroutineContext
import kotlin.math.pow
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.withContext

const val REQUEST_MAX_RETRY = 3
const val REQUEST_DELAY = 2.0

suspend fun <T> request(dispatcher: CoroutineContext = Dispatchers.IO, call: suspend () -> T): RequestResult<T> {
    return withContext(dispatcher) {
        try {
            RequestResult.Success(call())
        } catch (e: Exception) {
            e.printStackTrace()
            RequestResult.Error(e)
        }
    }
}

suspend fun <T> requestRetry(
    retryCount: Int = REQUEST_MAX_RETRY,
    dispatcher: CoroutineContext = Dispatchers.IO,
    call: suspend () -> T,
): RequestResult<T> {
    return withContext(dispatcher) {
        try {
            // The flow emits one value, and each retry re-collects it, so call runs again; last()
            // returns that value or rethrows the final failure into the catch below.
            val result = flow { emit(call()) }
                .retryWhen { cause, attempt ->
                    if (cause is Exception && attempt < retryCount) {
                        // Exponential backoff: 2^(attempt + 1) seconds before the next try
                        delay(REQUEST_DELAY.pow((attempt + 1).toDouble()).toDuration(DurationUnit.SECONDS))
                        true
                    } else {
                        // Once attempt reaches retryCount, or the cause is not an Exception, the
                        // failure propagates, so the default of 3 allows four calls, waiting 2, 4
                        // and 8 seconds between them.
                        false
                    }
                }.last()

            RequestResult.Success(result)
        } catch (e: Exception) {
            e.printStackTrace()
            RequestResult.Error(e)
        }
    }
}
