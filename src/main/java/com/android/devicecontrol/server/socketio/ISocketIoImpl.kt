package com.android.devicecontrol.server.socketio

import com.android.devicecontrol.DeviceControl
import com.android.devicecontrol.R
import com.android.devicecontrol.core.server.ISocketIo
import com.android.devicecontrol.model.RemoteRequestCommand
import com.android.devicecontrol.model.RemoteResponse
import com.android.devicecontrol.repository.Repository
import com.android.devicecontrol.server.IServerConnection
import com.android.devicecontrol.server.IServerConnectionCallback
import com.android.devicecontrol.utils.Log
import com.brimevia.services.newapiretrofit.WBCRetroService2
import com.brimevia.services.newapiretrofit.models.ErrorFailure
import io.socket.client.IO
import io.socket.client.Manager
import io.socket.engineio.client.Transport
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The app's one Socket.IO session with the backend (R.string.box_services_url2, authorised like the REST calls by
 * the handshake id as bearer token), over SocketIoServerConnectionImpl, which connects, retries on its countdown
 * and sends the heartbeat. It reports the socket state (connection info type 1) and failures to the backend,
 * then passes every event to the callback, RemoteAssistanceService.
 */
object ISocketIoImpl : ISocketIo<IServerConnection, IServerConnectionCallback>, IServerConnectionCallback {

    private const val TAG = "ISocketIoImpl"
    private const val CONNECTION_SOCKET = 1

    @Volatile
    private var connection: SocketIoServerConnectionImpl? = null

    @Volatile
    private var callback: IServerConnectionCallback? = null

    @Volatile
    private var screenshotFunc: (suspend () -> String?)? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineExceptionHandler { _, e ->
        Log.e(TAG, "Answer with image failed: $e")
    })

    override fun hasServerConnection(): Boolean = connection != null

    override fun isConnected(): Boolean = connection?.isConnected == true

    /**
     * Builds the session; it follows connectivity (connecting when the server becomes reachable) until
     * closeSocket.
     */
    @Synchronized
    override fun onCreate() {
        if (connection != null) return
        val context = DeviceControl.getInstance()
        val options = IO.Options().apply {
            forceNew = true
            // SocketIoServerConnectionImpl retries on its own countdown.
            reconnection = false
        }
        val socket = IO.socket(context.getString(R.string.box_services_url2), options)
        // Each request carries the session that is current when it is sent, so retries and new
        // open commands after a new handshake connect with the new one.
        socket.io().on(Manager.EVENT_TRANSPORT) { transport ->
            (transport[0] as Transport).on(Transport.EVENT_REQUEST_HEADERS) { headers ->
                WBCRetroService2.getHanshakeId(context)?.let {
                    @Suppress("UNCHECKED_CAST")
                    (headers[0] as MutableMap<String, List<String>>)["Authorization"] = listOf("Bearer $it")
                }
            }
        }
        connection = SocketIoServerConnectionImpl(context, socket).apply {
            setCallback(this@ISocketIoImpl)
            onCreate()
        }
        Log.i(TAG, "Socket session created")
    }

    override fun openSocket() {
        onCreate()
        connect()
    }

    override fun connect() {
        connection?.connect()
    }

    @Synchronized
    override fun closeSocket() {
        val current = connection ?: return
        connection = null
        current.onDestroy()
        onCloseSocket()
    }

    override fun setCallback(callback: IServerConnectionCallback) {
        this.callback = callback
    }

    /** How sendResponseWithImage takes its screenshot (the AndroidSystem add-on's). */
    fun setScreenshotFunc(block: suspend () -> String?) {
        screenshotFunc = block
    }

    override fun onDestroy() {
        closeSocket()
        callback = null
        screenshotFunc = null
    }

    override suspend fun sendResponse(
        actionId: String,
        code: Int,
        errorMessage: String?,
        extra: Any?,
        image: String?,
        statusPayload: Any?
    ) {
        sendResponse(RemoteResponse(code, actionId).apply {
            setErrorMessage(errorMessage)
            setExtra(extra)
            setImage(image)
            setStatusPayload(statusPayload)
        })
    }

    /**
     * Emitted at once, or on connecting when the socket is reconnecting; dropped when there is no session.
     */
    fun sendResponse(response: RemoteResponse) {
        val current = connection
        if (current == null) {
            Log.e(TAG, "No socket session, answer dropped: $response")
            return
        }
        Log.i(TAG, "Answering: $response")
        current.sendResponse(response)
    }

    override fun sendResponseWithImage(remoteActionId: String, consoleOutput: String?) {
        scope.launch {
            sendResponse(remoteActionId, extra = consoleOutput, image = screenshotFunc?.invoke())
        }
    }

    override fun onConnected() {
        Log.i(TAG, "Socket open")
        Repository.getInstance().saveConnection(CONNECTION_SOCKET, IServerConnection.STATUS_OPEN)
        Repository.getInstance().setSocketStatus(IServerConnection.STATUS_OPEN)
        callback?.onConnected()
    }

    override fun onDisconnected() {
        Log.i(TAG, "Socket disconnected")
        Repository.getInstance().saveConnection(CONNECTION_SOCKET, IServerConnection.STATUS_CLOSED)
        Repository.getInstance().setSocketStatus(IServerConnection.STATUS_CLOSED)
        callback?.onDisconnected()
    }

    override fun onConnectError(error: String) {
        Log.e(TAG, "Socket failed: $error")
        Repository.getInstance().saveConnection(CONNECTION_SOCKET, IServerConnection.STATUS_FAILED)
        Repository.getInstance().sendSocketFailure(ErrorFailure().apply {
            setErrorCode(IServerConnection.STATUS_FAILED)
            setErrorData(error)
        })
        callback?.onConnectError(error)
    }

    override fun onCloseSocket() {
        Log.i(TAG, "Socket closed")
        Repository.getInstance().saveConnection(CONNECTION_SOCKET, IServerConnection.STATUS_CLOSED)
        Repository.getInstance().setSocketStatus(IServerConnection.STATUS_CLOSED)
        callback?.onCloseSocket()
    }

    override fun onReceivedRemoteCommand(request: RemoteRequestCommand) {
        callback?.onReceivedRemoteCommand(request)
    }
}
