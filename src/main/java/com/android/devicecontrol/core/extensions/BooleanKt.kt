/*
 * Replaces a null Boolean with a fixed default: false for orFalse, true for orTrue.
 */
package com.android.devicecontrol.core.extensions

fun Boolean?.orFalse(): Boolean {
    return this ?: false
}

fun Boolean?.orTrue(): Boolean {
    return this ?: true
}
