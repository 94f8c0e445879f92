package com.android.devicecontrol.model;

/**
 * A command named by the event it travels on.
 */
public class RemoteCommand {

    private final String command;

    public RemoteCommand(String command) {
        this.command = command;
    }
}
