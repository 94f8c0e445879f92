/*
 * started mirrors onStart and onStop. pending holds a command that came while the activity was
 * stopped, until the next onStart launches it. asked remembers the command whose consent dialog is
 * open, so onActivityResult can pair the user's answer with it. The hosting activity must forward
 * onStart, onStop and onActivityResult, and must read getExtraCommand before calling launch.
 */
package com.android.devicecontrol.utils.screencast

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjectionManager
import com.android.devicecontrol.core.Constants
import com.android.devicecontrol.core.extensions.getExtras
import com.android.devicecontrol.remoteassistance.model.command.Screencast
import com.android.devicecontrol.services.RemoteAssistanceService

/**
 * The activity side of a screencast: RemoteAssistanceService opens the activity with the command
 * (Constants.SCREENCAST_EXTRA_COMMAND), the user is asked for the screen capture (MediaProjection) and the answer
 * goes back to the service, which captures or answers the refusal. The consent is asked only while the activity
 * is started.
 */
class ScreencastPermissionsManager(private val activity: Activity) {

    private var started = false
    private var pending: Screencast? = null
    /**
     * Holds one command at a time; a second launch before the result arrives replaces it.
     */
    private var asked: Screencast? = null

    fun onStart() {
        started = true
        pending?.let {
            pending = null
            launch(it)
        }
    }

    fun onStop() {
        started = false
    }

    fun getExtraCommand(): Screencast? = activity.intent.getExtras(Constants.SCREENCAST_EXTRA_COMMAND)

    /** Each command is asked once: it leaves the intent, so a later start does not ask again. */
    fun launch(command: Screencast) {
        // Removed even when deferring, so getExtraCommand returns null from here on and a restart
        // does not launch the same command twice.
        activity.intent.removeExtra(Constants.SCREENCAST_EXTRA_COMMAND)
        if (!started) {
            pending = command
            return
        }
        asked = command
        val manager = activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        activity.startActivityForResult(manager.createScreenCaptureIntent(), Constants.SCREENCAST_REQUEST_CODE)
    }

    /** An activity opened only for the screencast goes back behind what the user was watching. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != Constants.SCREENCAST_REQUEST_CODE) return
        // A result with no asked command is dropped, and asked is cleared before forwarding, so a
        // repeated delivery does nothing.
        val command = asked ?: return
        asked = null
        // Any result but RESULT_OK, cancel included, forwards null in place of the capture data.
        RemoteAssistanceService.startScreencast(activity, command, if (resultCode == Activity.RESULT_OK) data else null)
        if (activity.intent.getBooleanExtra(Constants.SCREENCAST_EXTRA_INIT_ACTIVITY, false)) {
            activity.moveTaskToBack(true)
        }
    }
}
