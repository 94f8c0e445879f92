/*
 * Parses a Retrofit HTTP error body into ApiResponse of T with Gson.
 */
package com.brimevia.services.utils.extensions

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.brimevia.services.data.model.ApiResponse
import retrofit2.HttpException

inline fun <reified T> HttpException.errorData(): ApiResponse<T>? {
    // Null without a response or error body; string() consumes the body.
    return this.response()?.errorBody()?.let {
        Gson().fromJson(
            it.string(),
            object : TypeToken<ApiResponse<T>>() {}.type
        )
    }
}
