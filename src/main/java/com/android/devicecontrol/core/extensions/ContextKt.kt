/*
 * Context extensions that register the screencast notification channel and build a launch intent
 * for an installed package.
 */
package com.android.devicecontrol.core.extensions

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import com.android.devicecontrol.core.Constants

fun Context.createNotificationChannel(
    description: String,
    name: String,
) {
    // The id is fixed, so repeat calls with new text target the same channel rather than adding
    // another.
    val channelId = Constants.SCREENCAST_NOTIFICATION_CHANNEL
    val importance = NotificationManager.IMPORTANCE_HIGH
    val mNotificationManager = NotificationManagerCompat.from(this)
    // NotificationChannel exists only from API 26, so callers on older releases must not reach
    // this.
    val channel = NotificationChannel(
        channelId,
        name, importance
    )
    channel.description = description
    mNotificationManager.createNotificationChannel(channel)
}

fun Context.getLauncherIntent(packageName: String): Intent? {
    // The regular launcher intent is tried first and the leanback one only when it is null; the
    // result is null when neither exists.
    return (packageManager.getLaunchIntentForPackage(
        packageName
    ) ?: packageManager.getLeanbackLaunchIntentForPackage(packageName))?.apply {
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // NEW_TASK lets a non-Activity context start the activity; CLEAR_TOP finishes any
        // activities above an existing instance.
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
