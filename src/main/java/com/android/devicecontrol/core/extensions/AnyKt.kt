/*
 * Extension helpers on Any and String for logging, a current timestamp and a null check.
 */
package com.android.devicecontrol.core.extensions

import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat

/**
 * The tag defaults to the receiver's runtime simple class name.
 */
fun Any.log(message: String, tag: String = this::class.java.simpleName) {
}

fun String.log(message: String) {
}

fun Any.error(message: String, throwable: Throwable? = null, tag: String = this::class.java.simpleName) {
}

fun String.error(message: String, throwable: Throwable? = null) {
}

/**
 * A getter, so it is recomputed on every read, formatted by Joda's ISO dateTime pattern with
 * milliseconds and zone offset.
 */
val dateNow: String get() {
    return DateTime
        .now()
        .toString(ISODateTimeFormat.dateTime())
}

fun Any?.isNotNull(): Boolean {
    return this != null
}
