/*
 * Checks how IWBCConnector answers when its call cannot succeed. The cases are no bound service, a
 * service whose every call throws DeadObjectException, bad appended text, no network, and backend
 * HTTP errors. assertAnswers runs every callback method against one connector with a fresh Answer
 * each time. It reads each answer at once, without awaiting, so those failures must be answered
 * synchronously. It also checks getStatus, performAdbCommand, performHandshake and performReboot.
 * The later tests bind a real WBCService and use Answer.await, because their errors come back from
 * the Backend asynchronously.
 */
package com.android.devicecontrol.services

import android.content.Context
import android.net.ConnectivityManager
import android.os.DeadObjectException
import backend.Backend
import com.android.devicecontrol.works.Works
import com.brimevia.services.newapiretrofit.WBCRetroService2
import com.brimevia.services.utils.PreferenceUtils
import com.brimevia.wbclibrary.Helper
import com.brimevia.wbclibrary.IWBCService
import com.brimevia.wbclibrary.connector.IWBCConnector
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

/** The connector's failure paths: no service bound, a dead service, and the backend's or the network's failures. */
@RunWith(RobolectricTestRunner::class)
class WBCConnectorFailureTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Works.init(app)
        Backend.start()
        Works.handshake()
    }

    @After
    fun tearDown() {
        Backend.stop()
        Works.close()
    }

    /** What every callback method, then getStatus, performAdbCommand and performHandshake answer. */
    private fun assertAnswers(connector: IWBCConnector, code: Int, message: String) {
        // Extension lambdas, so one loop can call each connector method with its own Answer.
        val calls = listOf<IWBCConnector.(Answer) -> Unit>(
            { getDeviceDetails(it) }, { getHelpData(it) }, { getLockStatus(it) }, { getOTAUpdate(it) },
            { getFile("welcome", it) }, { setConsent(it, true) }, { setLockStatus(it, true) },
            { setProvisionId(it, "p") }, { setReleaseCycle(it, 2) }, { setUuid(it, "u") })
        for (call in calls) {
            val answer = Answer().also { connector.call(it) }
            // Read right after the call, so a failure answered later would leave the code null and
            // fail here.
            assertEquals(code, answer.code)
            assertEquals(message, answer.message)
        }
        assertNull(connector.getStatus())
        assertNull(connector.performAdbCommand("getprop"))
        // The handshake failure gives no callback at all, unlike the calls above.
        assertFalse(Answer().also { connector.performHandshake(it) }.answered)
        // Only has to return without throwing.
        connector.performReboot()
    }

    @Test
    fun unboundConnectorAnswersTheGenericError() {
        // A null service stands for an unbound connector and gets the library's generic code and
        // message.
        assertAnswers(connector(null), Helper.GENERIC_ERROR_CODE, Helper.GENERIC_ERROR_MESSAGE)
    }

    @Test
    fun deadServiceAnswersItsExceptionsMessage() {
        // Every method of the proxy throws, so each call hits the dead-service path. The
        // exception's message is passed to the caller.
        val dead = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IWBCService::class.java)) { _, _, _ ->
            throw DeadObjectException("service died")
        } as IWBCService
        assertAnswers(connector(dead), Helper.GENERIC_ERROR_CODE, "service died")
    }

    @Test
    fun appendedTextThatIsNotJsonIsNotSent() {
        connector(bindWBCService()).appendToStatus("not json")
        // Text that is not JSON is dropped before it is stored, so the preference stays unset.
        assertNull(PreferenceUtils.getString(app, "PREF_APPEND_3APPS"))
    }

    @Test
    fun offlineCallsAnswerAtOnce() {
        // No active network makes isConnected-style checks fail at once.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        val connector = connector(bindWBCService())
        val details = Answer().also { connector.getDeviceDetails(it) }
        // Device details answer a network message, while the OTA update below answers the generic
        // one.
        assertEquals("No network connection.", details.message)
        val ota = Answer().also { connector.getOTAUpdate(it) }
        assertEquals(Helper.GENERIC_ERROR_MESSAGE, ota.message)
    }

    @Test
    fun backendErrorsAnswerTheirStatus() {
        val connector = connector(bindWBCService())
        // A missing file answers the HTTP status, 404, as its error code.
        assertEquals(404, Answer().also { connector.getFile("missing", it) }.await().code)
        // The backend forgot the session: the caller gets its 401, and the box handshakes again for the next call.
        val session = WBCRetroService2.getHanshakeId(app)
        Backend.stop()
        Backend.start()
        assertEquals(401, Answer().also { connector.getHelpData(it) }.await().code)
        // Waits for the new handshake id, which proves the re-handshake ran.
        Works.await { WBCRetroService2.getHanshakeId(app) != session }
        // The retried call succeeds with the new session.
        assertNotNull(Answer().also { connector.getHelpData(it) }.await().json)
    }
}
