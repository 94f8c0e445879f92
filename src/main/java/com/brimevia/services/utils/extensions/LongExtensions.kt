/*
 * Converts a count of seconds to milliseconds: 90L.secondsInMillis is 90000.
 */
package com.brimevia.services.utils.extensions

import java.util.concurrent.TimeUnit

val Long.secondsInMillis: Long
    get() = TimeUnit.SECONDS.toMillis(this)
