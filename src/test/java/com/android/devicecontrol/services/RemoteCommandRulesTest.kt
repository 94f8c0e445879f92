/*
 * Checks how remote commands that cannot run, or that the user refuses, are answered over the
 * socket. Each test opens its own RemoteSession, and the field lets @After close it even when an
 * assertion fails first. The error helper sends a raw command JSON, checks the status code and
 * returns the error message. The consent test turns on asking through RemoteSession(askConsent =
 * true). It sends commands without waiting, clicks the Robolectric dialog, then reads the answer.
 */
package com.android.devicecontrol.services

import android.app.AlertDialog
import android.content.DialogInterface
import com.android.devicecontrol.DeviceControl
import com.android.devicecontrol.services.RemoteSession.Companion.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** The remote commands' rules: what a command that cannot run, or that the user does not allow, is answered. */
@RunWith(RobolectricTestRunner::class)
class RemoteCommandRulesTest {

    /**
     * Null until a test opens a session, so close skips tests that never did.
     */
    private var session: RemoteSession? = null

    @After
    fun close() {
        session?.close()
    }

    @Test
    fun commandsThatCannotRunAreAnswered400And500() {
        val session = RemoteSession().also { session = it }
        // The id here goes under remote_action rather than remote_action_id. RemoteSession.command
        // falls back to that key when it reads the answer.
        assertEquals("Unknown action type 99", error(session, "u", 99, 400))
        assertEquals("Missing y", error(session, "t", 10, 400, """, "x": 5"""))
        assertEquals("ExecuteAdbCommand failed", error(session, "f", 14, 400, """, "command": "false""""))
        // screencap cannot write where the screenshot goes.
        File(DeviceControl.getInstance().cacheDir, "screenshot.png").mkdirs()
        // Failures while running answer 500 with the exception's string as the message, unlike the
        // 400s for bad input above.
        assertEquals("java.lang.IllegalStateException: No screenshot", error(session, "s", 9, 500))
    }

    /**
     * args is pasted raw after the type, so a non-empty value must start with a comma, for example
     * ", \"x\": 5".
     */
    private fun error(session: RemoteSession, id: String, type: Int, code: Int, args: String = ""): String {
        val answer = session.command("""{"remote_action": "$id", "remote_action_type": $type $args}""")
        assertEquals(code, answer["code"].asInt)
        return answer["error_message"].asString
    }

    @Test
    fun unansweredConsentIs408RefusedIs401AndGivenHoldsForTheSession() {
        val session = RemoteSession(askConsent = true).also { session = it }
        // No dialog is clicked here, so the command is answered 408.
        assertEquals(408, session.command("""{"remote_action_id": "t", "remote_action_type": 24}""")["code"].asInt)

        // send does not wait, because the answer only comes after the dialog is clicked.
        session.send(24)
        consent(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(401, session.answer("a24")["code"].asInt)

        session.send(18)
        consent(DialogInterface.BUTTON_POSITIVE)
        assertEquals(200, session.answer("a18")["code"].asInt)
        // Type 16 is answered 200 with no dialog clicked, since the consent given for type 18
        // still holds.
        assertEquals(200, session.command("""{"remote_action_id": "n", "remote_action_type": 16}""")["code"].asInt)
    }

    /**
     * Waits until the latest dialog is actually showing before clicking. Clicking an older or
     * hidden dialog would answer the wrong command.
     */
    private fun consent(button: Int) {
        waitFor { (ShadowAlertDialog.getLatestDialog() as AlertDialog?)?.isShowing == true }
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
    }
}
