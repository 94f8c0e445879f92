/*
 * A RemoteCommand built from a command string, with EMITTER holding the socket.io event name for
 * such commands.
 */
package com.android.devicecontrol.server.socketio;

import com.android.devicecontrol.model.RemoteCommand;

/**
 * Socket io remote command imp
 */

public class SocketIoRemoteCommand extends RemoteCommand {
    public static final String EMITTER = "remote-command";

    public SocketIoRemoteCommand(String command) {
        super(command);
    }
}
