package com.android.devicecontrol.core

object Constants {

    /**
     * Standard HTTP status values; 500 is named ERROR2.
     */
    const val REMOTE_RESPONSE_CODE_SUCCESS = 200
    const val REMOTE_RESPONSE_CODE_ERROR_UNAUTHORIZED = 401
    const val REMOTE_RESPONSE_CODE_ERROR = 400
    const val REMOTE_RESPONSE_CODE_ERROR_TIMEOUT = 408
    const val REMOTE_RESPONSE_CODE_ERROR2 = 500


    const val DEVICE_CONTROL_DIALOG_DISMISS_DELAY = 10

    const val WIFI_SECURITY_WEP = "wep"
    const val WIFI_SECURITY_WPA = "wpa"


    const val SCREENCAST_REQUEST_CODE = 1001
    const val SCREENCAST_NOTIFICATION_ID = "Screencast"
    const val SCREENCAST_NOTIFICATION_CHANNEL= "ScreencastChannel"

    const val SCREENCAST_EXTRA_COMMAND = "screencastCommand"
    const val SCREENCAST_EXTRA_DATA = "screencastData"
    const val SCREENCAST_EXTRA_INIT_ACTIVITY = "screencastInitActivity"

    /**
     * Defaults lie inside the ranges below: 10 fps in 1..23, scale 0.5 in 0.1..1, quality 50 in
     * 10..100.
     */
    const val SCREENCAST_DEFAULT_IMAGE_FPS = 10
    const val SCREENCAST_DEFAULT_IMAGE_SCALE = 0.5f
    const val SCREENCAST_DEFAULT_IMAGE_COMPRESS_QUALITY = 50

    const val SCREENCAST_MIN_IMAGE_FPS = 1
    const val SCREENCAST_MAX_IMAGE_FPS = 23

    const val SCREENCAST_MIN_IMAGE_SCALE = 0.1f
    const val SCREENCAST_MAX_IMAGE_SCALE = 1f

    const val SCREENCAST_MIN_IMAGE_COMPRESS_QUALITY = 10
    const val SCREENCAST_MAX_IMAGE_COMPRESS_QUALITY = 100

    const val SCREENCAST_EVENT_PLAYBACK_STOP = 0
    const val SCREENCAST_EVENT_PLAYBACK_PLAY = 1
    const val SCREENCAST_EVENT_PLAYBACK_HEARTBEAT = 2

    /**
     * 5 * 60 * 1000 ms = 300000 ms, five minutes.
     */
    const val SCREENCAST_PLAYBACK_STREAM_DURATION = 5 * 60 * 1000L

}
