/*
 * Returns null when the intent itself is null or the key is absent.
 */
package com.android.devicecontrol.core.extensions

import android.content.Intent
import android.os.Parcelable

fun <T : Parcelable> Intent?.getExtras(key: String): T? {
    return this?.getParcelableExtra<T>(key)
}
