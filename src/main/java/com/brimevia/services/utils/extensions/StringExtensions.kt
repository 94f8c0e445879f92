/*
 * Deserializes a JSON string into the reified type T with Gson.
 */
package com.brimevia.services.utils.extensions

import com.google.gson.Gson

inline fun <reified T> String.toObject(): T {
    return Gson().fromJson(this, T::class.java)
}
