/*
 * Every field is nullable with a null default, so any subset may be present.
 */
package com.brimevia.services.data.model

data class ApiError(
    val status: ApiErrorStatus? = null,
    val statusCode: String? = null,
    val message: String? = null,
    val additionalErrorInfo: String? = null
)
