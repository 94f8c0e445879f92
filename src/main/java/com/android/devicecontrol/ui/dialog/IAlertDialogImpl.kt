/*
 * Builds and shows a dark-themed remote assistance confirmation dialog whose OK and Cancel buttons
 * dismiss it and call the matching callback. Once it is shown, a coroutine in the caller's scope
 * relabels Cancel with a countdown and calls onTimeout if the dialog is still showing when the
 * count runs out. The dialog is built and shown on the main dispatcher, and the shown dialog is
 * returned.
 */
package com.android.devicecontrol.ui.dialog

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.WindowManager
import com.android.devicecontrol.core.R
import com.android.devicecontrol.core.dialog.IAlertDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class IAlertDialogImpl : IAlertDialog {
  override suspend fun showRemoteAssistantConfirmationDialog(
    context: Context,
    onNegative: () -> Unit,
    onOk: () -> Unit,
    onTimeout: () -> Unit,
    scope: CoroutineScope,
  ): AlertDialog =
    context.let {
      // Creating and showing a dialog has to happen on the main thread, so this switches to it
      // whatever dispatcher the caller is on.
      withContext(Dispatchers.Main) {
        val dialog =
          AlertDialog.Builder(it, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
            .setTitle(R.string.remote_assistant_title)
            .setMessage(R.string.remote_assistant_message)
            .setPositiveButton(R.string.bt_ok) { dialogue, _ ->
              dialogue.dismiss()
              onOk()
            }
            .setNegativeButton(R.string.bt_cancel) { dialogue, _ ->
              dialogue.dismiss()
              onNegative()
            }
            .create()
            .apply {
              setOnShowListener { dialogue ->
                val btnNegative = getButton(DialogInterface.BUTTON_NEGATIVE)
                // The label goes from 10 down to 1, one step per delay, so the timeout comes after
                // about ten seconds.
                var countdown = 10
                // The countdown runs in the caller's scope, so cancelling that scope stops it
                // without calling onTimeout.
                scope.launch {
                  // Count down on the negative button once per second, then time out
                  while (isShowing && countdown > 0) {
                    withContext(Dispatchers.Main) {
                      btnNegative.text = it.getString(R.string.bt_cancel_countdown, countdown)
                    }
                    delay(1000)
                    countdown--
                  }
                  // A button press dismisses the dialog first, so this check, on the main thread
                  // as the buttons are, keeps onTimeout from firing after onOk or onNegative.
                  withContext(Dispatchers.Main) {
                    if (isShowing) {
                      dialogue.dismiss()
                      onTimeout()
                    }
                  }
                }
              }
              // This is set before show() below, so the window is added with the system alert
              // type.
              window?.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT)
            }
        dialog.show()
        dialog
      }
    }
}
