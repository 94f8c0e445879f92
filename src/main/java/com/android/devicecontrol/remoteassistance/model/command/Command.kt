package com.android.devicecontrol.remoteassistance.model.command

import android.os.Parcelable

/**
 * A remote-assistance command: which action it asks for, under which backend action id, and whether a screenshot
 * goes with its answer.
 */
abstract class Command : Parcelable {
    abstract val actionId: String
    abstract val actionType: CommandActionType
    open val isScreenshot: Boolean = false
}
