package com.brimevia.services.data.model.sync

import com.google.gson.annotations.SerializedName

/**
 * A file the backend holds for the device; url is where its content is downloaded from.
 */
data class File(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("url") val url: String,
    @SerializedName("size") val size: Long
)
