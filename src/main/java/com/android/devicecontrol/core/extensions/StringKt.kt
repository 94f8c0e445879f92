/*
 * Cuts a string to at most limit bytes of its UTF-8 encoding and decodes it back.
 */
package com.android.devicecontrol.core.extensions

fun String.takeMeasuringBytes(limit: Int): String {
    // Splitting a multi-byte character leaves a replacement char, e.g. "héllo" with limit 2 gives
    // "h" plus one; a negative limit throws.
    return this.toByteArray().take(limit).toByteArray().toString(Charsets.UTF_8)
}
