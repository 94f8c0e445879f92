/*
 * Maps the five HTTP codes the backend names to enum constants. Deserialization uses the
 * SerializedName strings, while fromCode looks up the numeric code field.
 */
package com.brimevia.services.data.model

import com.google.gson.annotations.SerializedName

/**
 * HTTP statuses the backend reports in ApiError.status; Gson reads them from the numeric code.
 */
enum class ApiErrorStatus(val code: Int) {
    @SerializedName("400") HTTP_BAD_REQUEST(400),
    @SerializedName("401") HTTP_UNAUTHORIZED(401),
    @SerializedName("403") HTTP_FORBIDDEN(403),
    @SerializedName("404") HTTP_NOT_FOUND(404),
    @SerializedName("500") HTTP_SERVER_INTERNAL_ERROR(500);

    companion object {
        /**
         * Returns null for null or for any code not listed, such as 502; JvmStatic lets Java call
         * it on the enum class directly.
         */
        @JvmStatic
        fun fromCode(code: Int?): ApiErrorStatus? = values().firstOrNull { it.code == code }
    }
}
