/*
 * Serializes any object to JSON with Gson and tests for non-null.
 */
package com.brimevia.services.utils.extensions

import com.google.gson.Gson

fun Any.toJson() = Gson().toJson(this)!!

fun Any?.isNotNull() = this != null
