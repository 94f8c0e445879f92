/*
 * Declares a suspending factory for a remote-assistant confirmation AlertDialog that takes
 * separate negative, OK and timeout callbacks plus a caller-supplied CoroutineScope.
 */
package com.android.devicecontrol.core.dialog

import android.app.AlertDialog
import android.content.Context
import kotlinx.coroutines.CoroutineScope

interface IAlertDialog {
    suspend fun showRemoteAssistantConfirmationDialog(
        context: Context,
        onNegative: () -> Unit,
        onOk: () -> Unit,
        onTimeout: () -> Unit,
        scope: CoroutineScope
    ): AlertDialog {
        TODO("Not yet implemented")
    }
}
