/*
 * Test helper that starts the app as a box on SDK R and opens RemoteAssistanceService's socket to
 * the Backend after a handshake. The command and answer helpers then send commands on the
 * Backend's socket and read the answers it recorded. The constructor's order matters. Statics are
 * reset, the Backend is started, the bootstrap config is edited and saved, then the handshake
 * runs, and only then is the service started and its socket awaited. waitFor drives Robolectric's
 * main looper while polling, so callbacks posted to it run during the wait. close must be called
 * to destroy the service and stop the Backend before the next session starts one.
 */
package com.android.devicecontrol.services

import android.os.Build
import android.os.Looper
import backend.Backend
import com.android.devicecontrol.DeviceControl
import com.android.devicecontrol.model.RemotePushCommand
import com.android.devicecontrol.remoteassistance.model.command.CommandActionType
import com.android.devicecontrol.repository.Repository
import com.android.devicecontrol.server.socketio.ISocketIoImpl
import com.brimevia.services.newapiretrofit.models.BootstrapData
import com.brimevia.services.utils.GsonInstance
import com.brimevia.services.utils.PreferenceUtils
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers
import com.android.devicecontrol.utils.PackageManagerHelper
import com.android.devicecontrol.works.Works

/**
 * The app on the box (SDK_INT R) with RemoteAssistanceService's socket open to the backend stand-in after a
 * handshake; remote commands go out on the backend's socket and their answers come back there.
 */
class RemoteSession(askConsent: Boolean = false) {
    private val app = DeviceControl.getInstance()
    /**
     * Built from the intent that startService recorded, so the service sees the same open-socket
     * command.
     */
    val service: ServiceController<RemoteAssistanceService>

    init {
        // Set before anything reads the version, so the app takes its R code paths.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        // Statics the process keeps, bound to an earlier test's application.
        ReflectionHelpers.setStaticField(Repository::class.java, "deviceControlDatabase", null)
        ReflectionHelpers.setStaticField(PackageManagerHelper::class.java, "receiverRegistered", false)
        // The Backend must be up before the handshake below.
        Backend.start()
        val bootstrap = JsonParser.parseString(
            app.resources.openRawResource(com.android.devicecontrol.R.raw.default_configs3).reader().readText()
        ).asJsonObject
        // askConsent goes into configs.remote.async of the bundled bootstrap before it is saved,
        // so the service picks it up when it reads the bootstrap.
        bootstrap.getAsJsonObject("configs").getAsJsonObject("remote").addProperty("async", askConsent)
        PreferenceUtils.saveInPreferences(
            app, "PREF_BOOTSTRAP", GsonInstance.getInstance().gson.fromJson(bootstrap, BootstrapData::class.java)
        )
        Works.handshake()
        RemoteAssistanceService.startService(
            false, RemotePushCommand().apply { actionType = CommandActionType.OpenSocket.value }, app
        )
        // nextStartedService takes the intent Robolectric recorded from startService and feeds it
        // to a real service built with startId 1.
        service = Robolectric.buildService(
            RemoteAssistanceService::class.java, shadowOf(app).nextStartedService
        ).create().startCommand(0, 1)
        waitFor { ISocketIoImpl.isConnected() }
    }

    /** Sends the command and returns its answer. */
    fun command(json: String): JsonObject {
        // Fails unless Backend.sendCommand reports a positive count, so a closed socket fails here
        // instead of timing out later.
        assertTrue(Backend.sendCommand(json) > 0)
        val command = JsonParser.parseString(json).asJsonObject
        // The answer is looked up by remote_action_id, or by remote_action when that is absent. A
        // command with neither key throws here.
        return answer((command["remote_action_id"] ?: command["remote_action"]).asString)
    }

    /** Sends a command of that type with action id "a<type>" and the further fields given. */
    fun send(type: Int, args: String = "") {
        assertTrue(Backend.sendCommand("""{"remote_action_id": "a$type", "remote_action_type": $type $args}""") > 0)
    }

    fun answer(actionId: String): JsonObject {
        // Waits for the recorded answer, then parses it. Throws if the answer is not a JSON
        // object.
        waitFor { Backend.lastAnswer(actionId) != null }
        return JsonParser.parseString(Backend.lastAnswer(actionId)).asJsonObject
    }

    fun close() {
        // The service is destroyed before the Backend stops, so its socket is closed from the
        // app's side first.
        service.destroy()
        Backend.stop()
    }

    companion object {
        /** Runs the main looper until the condition holds, for at most 20 seconds. */
        fun waitFor(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 20_000
            while (!condition()) {
                assertTrue("Timed out", System.currentTimeMillis() < end)
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
        }
    }
}
