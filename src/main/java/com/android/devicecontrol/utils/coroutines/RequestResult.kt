/*
 * Success holds a value and Error an exception; out T lets Error fit any RequestResult.
 */
package com.android.devicecontrol.utils.coroutines

sealed class RequestResult<out T> {
    data class Success<out T>(val data: T) : RequestResult<T>()
    data class Error(val error: Exception) : RequestResult<Nothing>()
}
