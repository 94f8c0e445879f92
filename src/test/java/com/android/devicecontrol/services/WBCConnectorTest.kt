/*
 * Checks each IWBCConnector call a third-party app makes through a bound WBCService, answered from
 * the Backend. Answer collects one callback result, and await polls for it. connector wraps the
 * application so its package name reads as a third-party player. bindWBCService binds the real
 * service in-process. setUp handshakes first, so WBCService has a session, then builds the
 * connector once for all tests. Some tests also check the side effects on the box, such as
 * preferences, enqueued work, reboots and the bodies the Backend received.
 */
package com.android.devicecontrol.services

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.CpuUsageInfo
import android.os.IHardwarePropertiesManager
import android.os.PowerManager
import backend.Backend
import com.android.devicecontrol.utils.Preferences
import com.android.devicecontrol.works.HandshakeWork
import com.android.devicecontrol.works.HelpSyncWork
import com.android.devicecontrol.works.Works
import com.brimevia.services.newapiretrofit.WBCRetroService2
import com.brimevia.wbclibrary.IResponseCallback
import com.brimevia.wbclibrary.IWBCService
import com.brimevia.wbclibrary.connector.IWBCConnector
import com.brimevia.wbclibrary.connector.ReleaseCycle
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers

/** An IResponseCallback as a third-party app writes it, keeping the answer. */
class Answer : IResponseCallback.Stub() {
    /**
     * Volatile because the binder callback may write from another thread while the test polls
     * answered.
     */
    @Volatile var json: String? = null
    @Volatile var code: Int? = null
    @Volatile var message: String? = null
    @Volatile var answered = false

    override fun onSuccess(response: String?) {
        json = response
        // answered is written last, so a reader that sees it also sees json.
        answered = true
    }

    override fun onError(code: Int, message: String?) {
        this.code = code
        this.message = message
        // Same order as onSuccess: code and message are visible before answered turns true.
        answered = true
    }

    /**
     * Works.await polls answered. The assertion fails the test if no answer arrived.
     */
    fun await(): Answer = apply {
        Works.await { answered }
        assertTrue("no answer", answered)
    }

    /**
     * Only valid after onSuccess with a JSON object. An error answer leaves json null and the
     * parse throws.
     */
    fun data(): JsonObject = JsonParser.parseString(json).asJsonObject
}

/** A third-party app's connector on the service it is bound to (null: not bound). */
fun connector(service: IWBCService?): IWBCConnector {
    // Only the package name differs from the application, so the connector reports
    // "com.example.player" as its caller.
    val app = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
        override fun getPackageName() = "com.example.player"
    }
    // The connector takes suppliers for both the context and the service; a null service means it
    // is not bound.
    return IWBCConnector.instance({ app }, { service })
}

/** A handshaken box's WBCService, bound as a third-party app binds it. */
fun bindWBCService(): IWBCService {
    val intent = Intent().setClassName("com.android.devicecontrol", WBCService::class.java.name)
    // onBind gets an explicit intent naming the service, as a third-party bind would send.
    return IWBCService.Stub.asInterface(Robolectric.buildService(WBCService::class.java).create().get().onBind(intent))
}

/** Each IWBCConnector call through the bound WBCService, answered from the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class WBCConnectorTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var connector: IWBCConnector

    @Before
    fun setUp() {
        Works.init(app)
        // Set before the service is built, so it takes its R code paths.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        Backend.start()
        Works.handshake()
        connector = connector(bindWBCService())
    }

    @After
    fun tearDown() {
        Backend.stop()
        Works.close()
    }

    /**
     * Each call gets a fresh Answer and waits until it is answered.
     */
    private fun call(request: IWBCConnector.(Answer) -> Unit): Answer = Answer().also { connector.request(it) }.await()

    @Test
    fun deviceDetails() {
        assertEquals("Release", call { getDeviceDetails(it) }.data()["releaseCycleLabel"].asString)
    }

    @Test
    fun lockStatusIsTheBoxs() {
        Preferences.saveBooleanPreference("sys.deviceLocked", true)
        // Reports the locally stored lock, set just above, without asking the Backend.
        assertTrue(call { getLockStatus(it) }.data()["isLocked"].asBoolean)
    }

    @Test
    fun otaUpdate() {
        val roms = JsonParser.parseString(call { getOTAUpdate(it) }.json).asJsonArray
        // The OTA answer is a JSON array of roms, not an object, so data() cannot be used.
        assertEquals("cascade-1", roms[0].asJsonObject["id"].asString)
    }

    @Test
    fun file() {
        assertEquals("welcome.txt", call { getFile("welcome", it) }.data()["name"].asString)
    }

    @Test
    fun appendedJsonComesBackInTheStatus() {
        // The box's CPU temperature, which Robolectric does not serve.
        ShadowServiceManager.addBinderService(Context.HARDWARE_PROPERTIES_SERVICE,
            IHardwarePropertiesManager::class.java, object : IHardwarePropertiesManager.Stub() {
                override fun getDeviceTemperatures(pkg: String?, type: Int, source: Int) = floatArrayOf(47.8f)
                override fun getCpuUsages(pkg: String?) = arrayOf<CpuUsageInfo>()
                override fun getFanSpeeds(pkg: String?) = floatArrayOf()
            })
        // A box reports a VPN network, disconnected when there is none.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setNetworkInfo(
            ConnectivityManager.TYPE_VPN, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_VPN, 0, false, NetworkInfo.State.DISCONNECTED))
        connector.appendToStatus("{\"channel\": 5}")
        // getStatus returns synchronously, with the appended JSON already in it.
        val status = JsonParser.parseString(connector.getStatus()).asJsonObject

        // The status identifies the box by the handshake session id.
        assertEquals(WBCRetroService2.getHanshakeId(app), status["identification"].asJsonObject["session"].asString)
        val appended = status["appEndList"].asJsonArray[0].asJsonObject
        // The appended entry is tagged with the caller's package from the wrapped context.
        assertEquals("com.example.player", appended["packageName"].asString)
        assertEquals(5, appended["data"].asJsonObject["channel"].asInt)
    }

    @Test
    fun adbCommandAnswersItsOutput() {
        assertEquals("STB-S905X4", connector.performAdbCommand("getprop ro.product.model"))
    }

    @Test
    fun handshakeIsRedoneOnAHandshakenBox() {
        val session = WBCRetroService2.getHanshakeId(app)
        // A null code means the handshake call answered success.
        assertNull(call { performHandshake(it) }.code)
        // The call only enqueues a HandshakeWork flagged as coming from the AIDL; running it is
        // left to the test.
        assertTrue(Works.pending(HandshakeWork.TAG).input.getBoolean("EXTRA_IS_FROM_AIDL", false))

        Works.run(HandshakeWork.TAG)
        // HelpSyncWork being enqueued marks the end of the handshake, after which the session id
        // has changed.
        Works.await { Works.pending(HelpSyncWork.TAG) != null }
        assertTrue(session != WBCRetroService2.getHanshakeId(app))
    }

    @Test
    fun reboot() {
        connector.performReboot()
        assertEquals(1, shadowOf(app.getSystemService(PowerManager::class.java)).timesRebooted)
    }

    @Test
    fun consent() {
        val answer = call { setConsent(it, true) }.json
        // The answer echoes the body posted to v1/consent, with the caller's package name.
        assertEquals("{\"packageName\":\"com.example.player\",\"consent\":true}", answer)
        assertEquals(answer, Backend.lastBody("v1/consent"))
    }

    @Test
    fun lockStatusLocksOrUnlocksTheBoxAndTellsTheBackend() {
        assertEquals("{\"isLocked\":true}", call { setLockStatus(it, true) }.json)
        assertEquals("{\"isLocked\":true}", Backend.lastBody("v1/lock"))
        // Locking starts RemoteAssistanceService with an intent. Running that intent is what sets
        // the local lock flag.
        val remote = Robolectric.buildService(RemoteAssistanceService::class.java,
            Works.started(RemoteAssistanceService::class.java)).create().startCommand(0, 1)
        Works.await { Preferences.getBooleanPreference("sys.deviceLocked", false) }
        assertTrue(Preferences.getBooleanPreference("sys.deviceLocked", false))

        // A running RemoteAssistanceService takes it by broadcast.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(
            ActivityManager.RunningServiceInfo().apply { service = ComponentName(app, RemoteAssistanceService::class.java) }))
        // This time no service start is needed: the running service takes the unlock through a
        // broadcast.
        call { setLockStatus(it, false) }
        Works.await { !Preferences.getBooleanPreference("sys.deviceLocked", true) }
        assertFalse(Preferences.getBooleanPreference("sys.deviceLocked", true))
        remote.destroy()
    }

    @Test
    fun releaseCycle() {
        // The answer carries the cycle's numeric id, not its name.
        assertEquals(ReleaseCycle.BETA.id, call { setReleaseCycle(it, ReleaseCycle.BETA) }.data()["releaseCycle"].asInt)
    }
}
