/*
 * Drives each kind of remote command through a live RemoteSession and checks the answer the
 * backend gets back on the socket. It also checks the side effect each command leaves on the
 * Robolectric-shadowed system. ok builds a command whose action id is "a" plus the type and
 * requires a 200 answer. Commands whose answer depends on a later event go out with session.send
 * instead, and the test reads their answer once it has triggered that event. Examples are the
 * installer status, a consent dialog or an activity start. The CommittedSession shadow holds the
 * commit's status receiver so the test can report success itself.
 */
package com.android.devicecontrol.services

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.os.PowerManager
import backend.Backend
import com.android.devicecontrol.DeviceControl
import com.android.devicecontrol.model.RemotePushCommand
import com.android.devicecontrol.remoteassistance.model.command.CommandActionType
import com.android.devicecontrol.server.socketio.ISocketIoImpl
import com.android.devicecontrol.services.RemoteSession.Companion.waitFor
import com.android.devicecontrol.utils.Preferences
import com.android.devicecontrol.works.Works
import com.google.gson.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller
import java.io.File

/** Each command kind reaches its add-on and its answer comes back on the socket. */
@RunWith(RobolectricTestRunner::class)
class RemoteCommandsTest {

    private val app = DeviceControl.getInstance()
    private lateinit var session: RemoteSession

    /**
     * Each test gets a fresh session, with its own handshake and socket.
     */
    @Before
    fun open() {
        session = RemoteSession()
    }

    @After
    fun close() = session.close()

    private fun command(type: Int, args: String = ""): JsonObject =
        session.command("""{"remote_action_id": "a$type", "remote_action_type": $type $args}""")

    /**
     * The whole answer is the assertion message, so a non-200 answer shows its error fields.
     */
    private fun ok(type: Int, args: String = ""): JsonObject = command(type, args).also {
        assertEquals(it.toString(), 200, it["code"].asInt)
    }

    @Test
    fun closeSocketAnswersThenEndsTheSession() {
        // Type 2 still gets its 200 answer, and only afterwards does the server connection go
        // away.
        ok(1)
        ok(2)
        waitFor { !ISocketIoImpl.hasServerConnection() }
    }

    @Test
    fun openCommandAfterANewHandshakeConnectsWithTheNewSession() {
        // The backend restarts and forgets its sessions: the socket drops and the box handshakes again.
        Backend.stop()
        // Waits for the drop, so the reconnect below cannot be mistaken for the old socket.
        waitFor { !ISocketIoImpl.isConnected() }
        Backend.start()
        Works.handshake()

        RemoteAssistanceService.startService(
            false, RemotePushCommand().apply { actionType = CommandActionType.OpenSocket.value }, app
        )
        // Works.started gives the intent that startService asked for. startId 2 follows the
        // session's own start with startId 1.
        session.service.withIntent(Works.started(RemoteAssistanceService::class.java)).startCommand(0, 2)
        waitFor { ISocketIoImpl.isConnected() }
    }

    @Test
    fun inputCommandsRunTheInputBinary() {
        // Deleted first, so the file holds only this test's input lines, in order.
        val events = File(System.getenv("TMPDIR") ?: "/tmp", "input.events").apply { delete() }
        ok(4, """, "key_code": 3, "long_press": true""")
        ok(10, """, "x": 5, "y": 6""")
        ok(11, """, "text": "a b"""")
        ok(12, """, "length": 2""")
        ok(17)
        // The expected lines show the mapping. The space in "a b" becomes %s. A length of 2
        // becomes one keyevent 123 followed by one 67 per unit.
        assertEquals(
            listOf("keyevent --longpress 3", "tap 5 6", "text a%sb", "keyevent 123 67 67", "keyevent 26"),
            events.readLines()
        )
    }

    @Test
    fun outputCommandsAnswerWithTheDevicesOutput() {
        // With lines set to 2, the log output ends at its second line.
        assertTrue(ok(7, """, "lines": 2""")["extra"].asString.endsWith("log line 2"))
        assertEquals("hi", ok(13, """, "command": "echo hi"""")["extra"].asString)
        ok(14, """, "command": "getprop ro.product.model"""")
        assertTrue(ok(9)["image"].asString.isNotEmpty())
        // Any command may ask for a screenshot with its answer.
        assertTrue(ok(24, """, "screenshot": true""")["image"].asString.isNotEmpty())
    }

    @Test
    fun volumeAndDisplayStatus() {
        ok(15, """, "volume": 5""")
        assertEquals(5, ok(16)["extra"].asJsonObject["volume"].asInt)
        assertTrue(ok(18)["extra"].asBoolean)
    }

    @Test
    fun wifiCommands() {
        ok(20, """, "ssid": "box", "password": "secret", "security": "WPA"""")
        ok(19, """, "ssid": "box"""")
    }

    @Test
    fun systemCommandsReachTheSystem() {
        ok(5, """, "package_name": "${app.packageName}"""")
        ok(24)
        // The next started activity must carry the home category.
        assertTrue(shadowOf(app).nextStartedActivity.hasCategory(Intent.CATEGORY_HOME))
        ok(25)
        ok(21, """, "package_name": "com.example"""")
        ok(22)
        ok(23, """, "recovery": true""")
        val broadcasts = shadowOf(app).broadcastIntents.map { it.action }
        // containsAll allows other broadcasts sent during the test.
        assertTrue(broadcasts.containsAll(listOf("com.android.devicecontrol.TRIGGER_OTA_UPDATE", "android.intent.action.FACTORY_RESET")))
        // The recovery flag surfaces as the reboot reason "recovery".
        assertEquals(listOf("recovery"), shadowOf(app.getSystemService(PowerManager::class.java)).rebootReasons)
    }

    @Test
    fun speedTestAnswersWithItsResults() {
        val extra = ok(26)["extra"].asJsonObject
        assertTrue(extra.toString(), extra.has("download") && extra.has("upload") && extra.has("ping"))
    }

    @Test
    @Config(shadows = [CommittedSession::class])
    fun appCommandsAnswerOnTheInstallersResult() {
        val installer = app.packageManager.packageInstaller
        // The APK url points at the Backend's own file server. The answer waits on the installer's
        // status, so send is used instead of ok.
        session.send(3, """, "apk_url": "http://127.0.0.1:8765/files/welcome.txt", "package_name": "com.example"""")
        succeed { CommittedSession.statusReceiver }
        assertEquals(200, session.answer("a3")["code"].asInt)

        session.send(28, """, "package_name": "com.example"""")
        // Robolectric's installer keeps the uninstall receiver per package, so no custom shadow is
        // needed here.
        succeed { shadowOf(installer).getLastUninstalledStatusReceiver("com.example") }
        assertEquals(200, session.answer("a28")["code"].asInt)

        ok(27, """, "apps": []""")
    }

    /** A session commit that waits for the test to report its status (Robolectric's reports none at once). */
    @Implements(PackageInstaller.Session::class)
    class CommittedSession : ShadowPackageInstaller.ShadowSession() {
        @Implementation
        override fun commit(statusReceiver: IntentSender) {
            Companion.statusReceiver = statusReceiver
        }

        companion object {
            /**
             * Companion state is shared across instances, so the test can reach the receiver of
             * whichever session got committed.
             */
            var statusReceiver: IntentSender? = null
        }
    }

    /** The package installer reports success to the status receiver, once there is one. */
    private fun succeed(statusReceiver: () -> IntentSender?) {
        // The lambda is run again on every poll, since the receiver only appears once the app
        // commits or uninstalls.
        waitFor { statusReceiver() != null }
        statusReceiver()!!.sendIntent(
            app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null
        )
    }

    @Test
    fun lockCommandsReachTheDeviceLock() {
        ok(6, """, "lock": true""")
        // The lock is applied locally as soon as the command is answered.
        assertTrue(Preferences.getBooleanPreference("sys.deviceLocked", false))
        waitFor { Backend.lastBody("v1/lock") != null }
        // The Backend now reports unlocked, so type 29 re-reads the lock from it and clears the
        // local flag.
        Backend.setData("lock", """{"isLocked": false}""")
        ok(29)
        waitFor { !Preferences.getBooleanPreference("sys.deviceLocked", true) }
    }

    @Test
    fun hardwareCommandsReachTheHardware() {
        ok(30, """, "on": true""")
        assertTrue(ok(31)["extra"].asBoolean)
        ok(32)
        // The resolution set by type 34 is what type 33 reads back.
        ok(34, """, "resolution": "1080p60hz"""")
        assertEquals("1080p60hz", ok(33)["extra"].asString)
    }

    @Test
    fun screencastPlayAsksTheUserThroughTheHelpScreen() {
        session.send(8, """, "event": 1, "fps": 2, "scale": 0.5, "quality": 50""")
        // peek leaves the intent in place, so the next line can take it and check its class.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("com.android.devicecontrol.ui.helpscreen.MainHelpAndSupportActivity",
            shadowOf(app).nextStartedActivity.component?.className)
    }
}
