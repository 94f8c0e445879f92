/*
 * Describes a server socket connection, generic in its connection and callback types, with
 * lifecycle, connect and socket-control hooks, a callback setter and replies addressed by action
 * id. Every default body throws NotImplementedError except the one-argument sendResponseWithImage,
 * which forwards to the two-argument form with null output, so overriding that form covers both.
 */
package com.android.devicecontrol.core.server

interface ISocketIo<IServerConnection, IServerConnectionCallback> {
    val iServerConnection: IServerConnection
        get() = TODO("Not yet implemented")

    fun hasServerConnection(): Boolean {
        TODO("Not yet implemented")
    }

    /**
     * With the defaults, passing only actionId sends code 200 and no error message, extra, image
     * or status payload.
     */
    suspend fun sendResponse(
        actionId: String,
        code: Int = 200,
        errorMessage: String? = null,
        extra: Any? = null,
        image: String? = null,
        statusPayload: Any? = null
    ) {
        TODO("Not yet implemented")
    }

    fun sendResponseWithImage(remoteActionId: String, consoleOutput: String?) {
        TODO("Not yet implemented")
    }

    fun sendResponseWithImage(remoteActionId: String) {
        sendResponseWithImage(remoteActionId, null)
    }

    fun connect() {
        TODO("Not yet implemented")
    }

    fun disconnect() {
        TODO("Not yet implemented")
    }

    fun closeSocket() {
        TODO("Not yet implemented")
    }

    fun openSocket() {
        TODO("Not yet implemented")
    }

    fun onCreate() {
        TODO("Not yet implemented")
    }

    fun setCallback(callback: IServerConnectionCallback) {
        TODO("Not yet implemented")
    }

    fun onDestroy() {
        TODO("Not yet implemented")
    }

    fun isConnected(): Boolean {
        TODO("Not yet implemented")
    }
}
