/*
 * Each test starts Backend with fresh data and stops it afterwards, so sessions and recorded
 * requests never carry over between tests. The checks read back what the app sent through
 * Backend.lastHeader and lastBody.
 */
package com.brimevia.services

import backend.Backend
import com.brimevia.services.data.model.ApiErrorStatus
import com.brimevia.services.data.repository.ISyncRepository
import com.brimevia.services.utils.extensions.macAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A request through AuthInterceptor against the backend stand-in, which the test controls. */
@RunWith(RobolectricTestRunner::class)
class AuthLayerTest {

    /**
     * Lazy, so the Koin lookup waits until a test body first touches the repository.
     */
    private val sync: ISyncRepository by lazy { get(ISyncRepository::class.java) }

    @Before
    fun startBackend() = Backend.start()

    @After
    fun stopBackend() = Backend.stop()

    @Test
    fun firstRequestHandshakesByMacAndSerialThenCarriesTheBearerToken() = runBlocking {
        assertEquals("welcome.txt", sync.file("welcome").data?.name)
        assertEquals(RuntimeEnvironment.getApplication().macAddress, Backend.lastHeader("v1/handshake", "Mac-Address"))
        val bearer = Backend.lastHeader("v1/files/welcome", "Authorization")
        assertNotEquals("Bearer null", bearer)

        // From here every new handshake answers 401. A second call that succeeds with the same
        // Authorization header shows that the token from the first handshake is reused.
        Backend.setData("handshake", "{\"authorized\": false}")
        assertEquals("welcome", sync.file("welcome").data?.id)
        assertEquals(bearer, Backend.lastHeader("v1/files/welcome", "Authorization"))
    }

    @Test
    fun expiredAccessTokenIsRefreshedWithTheRefreshToken() = runBlocking {
        // The access token lives 1000 ms and the refresh token a day. Sleeping 1100 ms puts the
        // stored access token past Backend's accessExpiry while the refresh token stays valid, so
        // the second call is expected to reach v1/refresh.
        Backend.setData("handshake", "{\"authorized\": true, \"expires_in\": 1, \"refresh_expires_in\": 86400}")
        assertEquals("welcome", sync.file("welcome").data?.id)
        assertNull(Backend.lastBody("v1/refresh"))
        Thread.sleep(1100)
        assertEquals("welcome", sync.file("welcome").data?.id)
        assertNotNull(Backend.lastBody("v1/refresh"))
    }

    @Test
    fun unknownFileComesBackAsTheServersNotFoundError() = runBlocking {
        // Backend answers 404 inside the envelope for any id absent from its files data. The
        // repository is expected to surface that as HTTP_NOT_FOUND with no data.
        val response = sync.file("missing")
        assertNull(response.data)
        assertEquals(ApiErrorStatus.HTTP_NOT_FOUND, response.error?.status)
    }
}
