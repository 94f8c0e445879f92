package com.android.devicecontrol.model;

import java.io.Serializable;

/**
 * A remote assistance command that came by push (or from the app itself, for opening and closing the socket):
 * actionType is a CommandActionType value. Serializable so it travels in the service's start intent.
 */
public class RemotePushCommand implements Serializable {

    private String deviceId;
    private String remoteSessionId;
    private String remoteActionId;
    private int actionType;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getRemoteSessionId() {
        return remoteSessionId;
    }

    public void setRemoteSessionId(String remoteSessionId) {
        this.remoteSessionId = remoteSessionId;
    }

    public String getRemoteActionId() {
        return remoteActionId;
    }

    public void setRemoteActionId(String remoteActionId) {
        this.remoteActionId = remoteActionId;
    }

    public int getActionType() {
        return actionType;
    }

    public void setActionType(int actionType) {
        this.actionType = actionType;
    }

    @Override
    public String toString() {
        return "RemotePushCommand{deviceId=" + deviceId + ", remoteSessionId=" + remoteSessionId
                + ", remoteActionId=" + remoteActionId + ", actionType=" + actionType + "}";
    }
}
