package com.brimevia.services.network

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.brimevia.services.data.model.ApiErrorStatus
import com.brimevia.services.data.model.ApiResponse
import com.brimevia.services.data.model.Handshake
import com.brimevia.services.data.model.HandshakeExpiration
import com.brimevia.services.data.repository.IAuthRepository
import com.brimevia.services.data.repository.ITimeRepository
import com.brimevia.services.utils.extensions.hasInternet
import com.brimevia.services.utils.extensions.macAddress
import com.brimevia.services.utils.extensions.serialNumber
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.Response
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import retrofit2.HttpException

/**
 * Adds a bearer token to every request and renews it first when expired, by refresh or by a full
 * handshake with the device MAC address and serial number. It blocks the OkHttp calling thread
 * until renewal and the request finish.
 */
class AuthInterceptor(private val context: Context) : Interceptor, KoinComponent {

    companion object {
        const val TAG = "AuthInterceptor"
    }

    private val authRepository: IAuthRepository by inject()

    private val timeRepository: ITimeRepository by inject()

    override fun intercept(chain: Interceptor.Chain): Response = runBlocking(Dispatchers.IO) {
        //If there is network
        if (context.hasInternet) {
            // One time value is used for both expiry checks so they agree. With no stored
            // expiration, the fallback puts this time in both fields, so both checks pass and a
            // full handshake runs.
            val time = timeRepository.getCurrentTime()
            //If there handshake object
            authRepository.getHandshake()?.let {
                //Get expiration object
                val expiration = authRepository.getExpiration() ?: HandshakeExpiration(time, time)
                //If access token and refresh token expired
                if (time >= expiration.expiration && time >= expiration.refreshExpiration) {
                    Log.i(TAG, "token and refreshToken expired")
                    //Do handshake without refreshToken
                    return@runBlocking handshake(chain, it, false)
                } else {
                    //If access token expired but refresh token no
                    if (time >= expiration.expiration) {
                        Log.i(TAG, "token expired")
                        //Do handshake with refreshToken
                        return@runBlocking handshake(chain, it, true)
                    } else {
                        //Execute request with existing accessToken
                        return@runBlocking execute(chain, it.accessToken)
                    }
                }
            }
            // Reached only when no handshake is stored, because every path inside the let above
            // returns.
            Log.i(TAG, "without handshake")
            //Do handshake without refreshToken
            return@runBlocking handshake(chain, null, false)
        }
        //Throw IOException without network
        throw IOException("no internet")
    }

    /**
     * Do new handshake
     *
     * @param chain - Current chain
     * @param currentHandshake - Current handshake
     * @param isRefresh - is required do refresh method
     */
    private suspend fun handshake(
        chain: Interceptor.Chain,
        currentHandshake: Handshake?,
        isRefresh: Boolean
    ): Response = runBlocking {

        //Do refresh or handshake
        val reqResult = (when (isRefresh) {
            // A refresh runs only when a refresh token exists. A null token or a null result falls
            // through to a full handshake.
            true -> currentHandshake?.refreshToken?.let {
                authRepository.refresh(it)
            }
            else -> null
        }) ?: authRepository.handshake(context.macAddress, context.serialNumber)

        when (reqResult) {
            is RequestResult.Success -> {
                Log.i(TAG, "handshake success: ${reqResult.data.data}")
                //Get new handshake data, try get token and execute request
                val handshake = reqResult.data.data
                if (handshake != null) {
                    Log.i(TAG, "handshake token received")
                    // A new handshake is stored with status 200. The unauthorized path below
                    // stores a null handshake with the error code instead.
                    saveHandshake(handshake, 200)
                    // execute returns a non-null Response, so this always returns. The line below
                    // runs only when the response carried no handshake data.
                    execute(chain, handshake.accessToken)?.let {
                        return@runBlocking it
                    }
                }
                //Return response without handshake
                Log.e(TAG, "without handshake data")
                return@runBlocking execute(chain, null)
            }
            is RequestResult.Error -> {
                //Error handshake
                Log.e(TAG, "handshake error: ${reqResult.error}")
                val errorData = if (reqResult.error is HttpException) {
                    // Only an HttpException has an error body to parse for the API error status.
                    // Other failures leave errorData null.
                    val errorResponse = reqResult.error.response()?.errorBody()?.let {
                        Gson().fromJson<ApiResponse<Handshake>>(
                            it.string(),
                            object : TypeToken<ApiResponse<Handshake>>() {}.type
                        )
                    }
                    errorResponse?.let {
                        Log.i(TAG, "handshake error data: ${it.error}")
                    }
                    errorResponse
                } else null
                //Without response handshake object execute request without token
                if (currentHandshake == null) return@runBlocking execute(chain, null)
                //If refresh was unauthorized, try handshake once again
                if (isRefresh && errorData?.error?.status == ApiErrorStatus.HTTP_UNAUTHORIZED) {
                    //Remove old handshake and try handshake with error status
                    saveHandshake(null, errorData.error?.status?.code ?: 0)
                    return@runBlocking handshake(chain, null, false)
                }
                //Unauthorized handshake without refresh, try refresh
                if (!isRefresh && errorData?.error?.status == ApiErrorStatus.HTTP_UNAUTHORIZED) {
                    // If this refresh is also unauthorized, the branch above retries with a null
                    // handshake. That call returns early on error, so at most three attempts are
                    // made per request.
                    return@runBlocking handshake(chain, currentHandshake, true)
                }
                //Execute with old access token
                return@runBlocking execute(chain, currentHandshake.accessToken)
            }
        }
    }

    /**
     * Save to preferences new handshake
     *
     * @param handshake - Handshake object, if null that mean there is no handshake token object
     * @param statusCode - Status code saved for check unauthorized expiration.
     */
    private fun saveHandshake(handshake: Handshake?, statusCode: Int) {
        // Saved with the same time source that the expiry checks read.
        val time = timeRepository.getCurrentTime()
        authRepository.saveHandshake(handshake, statusCode, time)
    }

    /**
     * Execute request with provided token
     *
     * @param chain - Current chain
     * @param token - Authorization token or null, without token
     */
    private fun execute(chain: Interceptor.Chain, token: String?): Response {
        return chain.proceed(
            chain.request().newBuilder()
                .apply { token?.let { addHeader("Authorization", "Bearer $it") } }
                .build()
        )
    }

}
