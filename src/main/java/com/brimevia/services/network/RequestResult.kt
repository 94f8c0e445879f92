/*
 * Same shape as the coroutines RequestResult but a distinct type, so a result of one cannot be
 * matched as the other.
 */
package com.brimevia.services.network

sealed class RequestResult<out T> {
    data class Success<out T>(val data: T) : RequestResult<T>()
    data class Error(val error: Exception) : RequestResult<Nothing>()
}
