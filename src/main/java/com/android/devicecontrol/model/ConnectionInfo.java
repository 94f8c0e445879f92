package com.android.devicecontrol.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The state of the three links shown in device info: backend (type 0), socket (type 1) and push notifications
 * (type 2). Values: -1 failed, 0 closed or disabled, 1 working, 2 working in debug or sync mode, 3 offline.
 * Stored as JSON under PREF_CONN_SEMAPHORE.
 */
public class ConnectionInfo implements Parcelable {

    private int backendConnection;
    private int socketConnection;
    private int pushNotifications;

    public ConnectionInfo() {
    }

    public void set(int type, int value) {
        if (type == 0) {
            backendConnection = value;
        } else if (type == 1) {
            socketConnection = value;
        } else if (type == 2) {
            pushNotifications = value;
        }
    }

    public int getBackendConnection() {
        return backendConnection;
    }

    public void setBackendConnection(int backendConnection) {
        this.backendConnection = backendConnection;
    }

    public int getSocketConnection() {
        return socketConnection;
    }

    public void setSocketConnection(int socketConnection) {
        this.socketConnection = socketConnection;
    }

    public int getPushNotifications() {
        return pushNotifications;
    }

    public void setPushNotifications(int pushNotifications) {
        this.pushNotifications = pushNotifications;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(backendConnection);
        dest.writeInt(socketConnection);
        dest.writeInt(pushNotifications);
    }

    public static final Creator<ConnectionInfo> CREATOR = new Creator<ConnectionInfo>() {
        @Override
        public ConnectionInfo createFromParcel(Parcel in) {
            ConnectionInfo info = new ConnectionInfo();
            info.backendConnection = in.readInt();
            info.socketConnection = in.readInt();
            info.pushNotifications = in.readInt();
            return info;
        }

        @Override
        public ConnectionInfo[] newArray(int size) {
            return new ConnectionInfo[size];
        }
    };
}
