/*
 * Receives connection lifecycle events and each incoming remote request from an IServerConnection,
 * which calls it once it is registered through setCallback.
 */
package com.android.devicecontrol.server;

import com.android.devicecontrol.model.RemoteRequestCommand;

/**
 * Server socket connection callback interface
 */

public interface IServerConnectionCallback {
    /**
     * Callback
     */
    void onConnected();

    void onDisconnected();

    void onConnectError(String error);

    void onCloseSocket();

    void onReceivedRemoteCommand(RemoteRequestCommand request);
}
