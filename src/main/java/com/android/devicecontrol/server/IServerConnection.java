/*
 * Defines the contract for a long-lived server connection. The owner calls onCreate before connect
 * or disconnect, and onDestroy last. It registers an IServerConnectionCallback to learn about
 * connection changes and incoming commands, and answers commands through sendResponse.
 */
package com.android.devicecontrol.server;

import androidx.annotation.IntDef;

import com.android.devicecontrol.model.RemoteResponse;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Interface socket connection like websocket, socket.io, ...
 */

public interface IServerConnection {

    /**
     * Status codes grouped by SocketStatusType: -1 marks a failed attempt, 0 closed and 1 open.
     */
    int STATUS_FAILED = -1;
    int STATUS_CLOSED = 0;
    int STATUS_OPEN = 1;

    /**
     * Socket Connection status
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ STATUS_FAILED, STATUS_CLOSED, STATUS_OPEN })
    @interface SocketStatusType {

    }

    /**
     * Socket connection lifecycle
     */
    void onCreate();

    void onDestroy();

    void connect();

    void disconnect();

    /**
     * Set callback
     *
     * @param callback
     */
    void setCallback(IServerConnectionCallback callback);

    /**
     * Get callback
     */
    IServerConnectionCallback getCallback();

    /**
     * Send Response
     *
     * @param remoteResponse command response an object
     */
    void sendResponse(RemoteResponse remoteResponse);

    /**
     * check Socket connected
     *
     * @return true of socket connected
     */
    boolean isConnected();

}
