/*
 * Keeps a socket.io Socket connected to the server and turns its events into
 * IServerConnectionCallback calls. onCreate starts a private handler thread that runs every
 * connect, disconnect and heartbeat as a message, registers the socket listeners and subscribes to
 * network changes. connect and disconnect only post messages, so they do nothing before onCreate
 * or after onDestroy. A connect error or a usable network starts a one-minute retry timer that
 * calls connect about every ten seconds until a connect event cancels it. Once the socket is open,
 * a heartbeat goes out at once and then one hour after each acknowledgement.
 */
package com.android.devicecontrol.server.socketio;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.model.RemoteRequestCommand;
import com.android.devicecontrol.model.RemoteResponse;
import com.android.devicecontrol.server.IServerConnection;
import com.android.devicecontrol.server.IServerConnectionCallback;
import com.android.devicecontrol.utils.ConnectivityProvider;
import com.android.devicecontrol.utils.Log;
import com.android.devicecontrol.utils.Utils;
import com.brimevia.services.utils.GsonInstance;

import io.socket.client.Ack;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The Socket imp by io.socket implementation
 */

public class SocketIoServerConnectionImpl implements IServerConnection, ConnectivityProvider.INetworkCallback {
    private static final String TAG = "SocketIoServerConnection";
    /**
     * Message what codes handled by the socket handler thread.
     */
    private static int CONNECT = 1;
    private static int DISCONNECT = 2;
    private static int HEARTBEAT = 3;
    /**
     * Static, so shared by all instances and read through getSocketConnectionStatus; it starts at
     * 0, which equals STATUS_CLOSED, until the first socket event.
     */
    private static int socketConnectionStatus;
    private final Socket mSocket;
    private Handler mSocketHandler;
    private HandlerThread mSocketHandlerThread;
    /**
     * True from the first retry attempt until a connect, a disconnect, a DISCONNECT message or the
     * end of the retry window; while it is set, further connect errors do not restart the timer.
     */
    private boolean mIsConnecting = false;
    private IServerConnectionCallback mCallback;
    private ConnectivityProvider connectivityProvider;
    /**
     * Text of the last connect error, reported when the retry window ends without success; it is
     * cleared on connect.
     */
    private String socketErrorMessage = "";
    /**
     * A 60 s retry window with a tick every 10 s, so connect is attempted about six times before
     * onFinish.
     */
    private CountDownTimer tryConnectCountdown = new CountDownTimer(TimeUnit.SECONDS.toMillis(60),
            TimeUnit.SECONDS.toMillis(10)) {
        @Override
        public void onTick(long millisUntilFinished) {
            Log.i(TAG, "onTick: " + TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished));
            tryConnect();
        }

        @Override
        public void onFinish() {
            Log.i(TAG, "onFinish.");
            // Reports the error only if the last event was still a connect error; clearing
            // mIsConnecting lets the next connect error open a new window.
            if (socketConnectionStatus == STATUS_FAILED && mCallback != null) {
                mIsConnecting = false;
                mCallback.onConnectError(socketErrorMessage);
            }
        }
    };
    private final Emitter.Listener mOnConnect = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            socketErrorMessage = "";
            onConnected();
        }
    };
    private final Emitter.Listener mOnDisconnect = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            onDisconnected();
        }
    };
    private final Emitter.Listener mOnConnectError = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // When several arguments arrive, the message keeps the text of the last one.
            if (args != null) {
                for (Object arg : args) {
                    socketErrorMessage = arg.toString();
                    Log.e(TAG, arg.toString());
                }
            }
            onConnectError();
        }
    };
    private final Emitter.Listener mOnRemoteRequest = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // Only the first argument is read, as a JSONObject, and Gson maps it to a
            // RemoteRequestCommand.
            if (args.length > 0) {
                JSONObject jsonCommand = (JSONObject) args[0];
                Log.i(TAG, "[mOnRemoteRequest] Received command: " + jsonCommand.toString());
                if (mCallback != null) {
                    mCallback.onReceivedRemoteCommand(GsonInstance.getInstance().getGson()
                            .fromJson(jsonCommand.toString(), RemoteRequestCommand.class));
                }
            }
        }
    };

    public SocketIoServerConnectionImpl(Context context, final Socket socket) {
        mSocket = socket;
    }

    /**
     * Marks a retry as in progress before posting CONNECT, which is what stops onConnectError from
     * restarting the timer.
     */
    private void tryConnect() {
        mIsConnecting = true;
        Log.i(TAG, "[tryConnect] Connecting...");
        connect();
    }

    @Override
    public void onCreate() {
        mSocketHandlerThread = new HandlerThread("SHT");
        mSocketHandlerThread.start();
        // All socket work runs on this one thread, so CONNECT, DISCONNECT and HEARTBEAT are
        // handled in the order they were posted.
        mSocketHandler = new Handler(mSocketHandlerThread.getLooper()) {
            @Override
            public void handleMessage(final Message msg) {
                super.handleMessage(msg);
                if (msg.what == CONNECT) {
                    // Checks the connection state again here because it may have changed since the
                    // message was posted.
                    if (!mSocket.connected()) {
                        Log.i(TAG, "Socket not connected, connecting...");
                        mSocket.connect();
                    } else {
                        Log.i(TAG, "Socket already connected.");
                    }
                } else if (msg.what == DISCONNECT) {
                    // An explicit disconnect also ends any retry window, so the timer does not
                    // reconnect afterwards.
                    mIsConnecting = false;
                    tryConnectCountdown.cancel();
                    if (mSocket.connected()) {
                        Log.i(TAG, "Socket is connected, disconnecting...");
                        mSocket.disconnect();
                    } else {
                        Log.i(TAG, "Socket already disconnected.");
                    }
                } else if (msg.what == HEARTBEAT) {
                    if (mSocket.connected()) {
                        Log.i(TAG, "Sending heartbeat...");
                        // The next heartbeat is scheduled only from the acknowledgement, one hour
                        // later; without an acknowledgement the chain stops until the next
                        // connect.
                        mSocket.emit("heartbeat", "", new Ack() {
                            @Override
                            public void call(Object... args) {
                                Log.i(TAG, "Heartbeat ACK received at: " + Utils.getFormattedCurrentTime());
                                sendHeartBeat(TimeUnit.HOURS.toMillis(1));
                            }
                        });
                    } else {
                        Log.i(TAG, "Socket not connected, the heartbeat will not be sent");
                    }
                }
            }
        };
        // Listeners are registered after the handler exists, because their callbacks can post
        // heartbeat messages.
        mSocket.on(Socket.EVENT_CONNECT, mOnConnect);
        mSocket.on(Socket.EVENT_DISCONNECT, mOnDisconnect);
        mSocket.on(Socket.EVENT_CONNECT_ERROR, mOnConnectError);
        mSocket.on("remote_assistance_command_request", mOnRemoteRequest);

        connectivityProvider = ConnectivityProvider.getInstance(DeviceControl.getInstance());
        connectivityProvider.addCallback(this, "SISI");
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "[onDestroy]");
        // The DISCONNECT message is posted before quitSafely, which still handles messages already
        // due and drops delayed ones such as a pending heartbeat.
        disconnect();
        mSocket.off(Socket.EVENT_CONNECT);
        mSocket.off(Socket.EVENT_DISCONNECT);
        mSocket.off(Socket.EVENT_CONNECT_ERROR);
        mSocket.off("remote-command");
        mSocket.off("remote_assistance_command_request");
        mSocketHandlerThread.quitSafely();
        mSocketHandler = null;
        mSocketHandlerThread = null;
        connectivityProvider.removeCallback("SISI");
        connectivityProvider = null;
        mCallback = null;
    }

    /**
     * A delay of 0 sends at once, as on connect; a positive delay, such as one hour after an
     * acknowledgement, is posted delayed.
     */
    void sendHeartBeat(long delayInMillis) {
        if (mSocketHandler != null) {
            // One heartbeat chain: a reconnect replaces the one still waiting.
            mSocketHandler.removeMessages(HEARTBEAT);
            Message message = new Message();
            message.what = HEARTBEAT;
            if (delayInMillis > 0) {
                mSocketHandler.sendMessageDelayed(message, delayInMillis);
            } else {
                mSocketHandler.sendMessage(message);
            }

        }
    }

    @Override
    public void connect() {
        if (mSocketHandler != null) {
            Message message = new Message();
            message.what = CONNECT;
            mSocketHandler.sendMessage(message);
        }
    }

    @Override
    public void disconnect() {
        if (mSocketHandler != null) {
            Message message = new Message();
            message.what = DISCONNECT;
            mSocketHandler.sendMessage(message);
        }
    }

    @Override
    public void setCallback(final IServerConnectionCallback callback) {
        mCallback = callback;
    }

    @Override
    public IServerConnectionCallback getCallback() {
        return mCallback;
    }

    @Override
    public void sendResponse(final RemoteResponse remoteResponse) {
        // Emits directly on the caller's thread rather than through the handler.
        mSocket.emit("remote_assistance_command_response", remoteResponse.toJSON());
    }

    @Override
    public boolean isConnected() {
        return mSocket.connected();
    }

    public static int getSocketConnectionStatus() {
        return socketConnectionStatus;
    }

    public Socket getSocket() {
        return mSocket;
    }

    // region Socket Event

    private void onConnected() {
        Log.i(TAG, "[onConnected] Socket connected");
        // A connect ends the retry window and clears the in-progress flag, then starts the
        // heartbeat chain immediately.
        tryConnectCountdown.cancel();
        mIsConnecting = false;
        socketConnectionStatus = STATUS_OPEN;
        sendHeartBeat(0);
        if (mCallback != null) {
            mCallback.onConnected();
        }
    }

    private void onDisconnected() {
        // A disconnect also stops retries; onValidAndConnected restarts them when the network
        // becomes usable again.
        tryConnectCountdown.cancel();
        mIsConnecting = false;
        Log.i(TAG, "[onDisconnected] Socket disconnected");
        socketConnectionStatus = STATUS_CLOSED;
        if (mCallback != null) {
            mCallback.onDisconnected();
        }
    }

    private void onConnectError() {
        Log.i(TAG, "[onConnectError] Connect error");
        socketConnectionStatus = STATUS_FAILED;
        // Starts the retry window only when none is running; errors during a window just update
        // the status and the message.
        if (!mIsConnecting) {
            Log.i(TAG, "[onConnectError] Started try connect");
            tryConnectCountdown.start();
        }
    }
    // endregion

    // region Connectivity Callback
    @Override
    public void onValidAndConnected(boolean isStateChanged) {
        Log.i(TAG, "[onValidAndConnected] Has network and internet and server is reachable");
        // Starts retries when the network becomes usable and the socket is neither connected nor
        // already retrying.
        if (!mSocket.connected() && !mIsConnecting) {
            Log.i(TAG, "[onValidAndConnected] Started try connect");
            tryConnectCountdown.start();
        }
    }

    @Override
    public void onConnectedNoInternet() {
        Log.i(TAG, "[onConnectedNoInternet] Has network but no internet");
        // Each loss of a usable network posts a disconnect, which also cancels retries.
        disconnect();
    }

    @Override
    public void onServerNotReachable() {
        Log.i(TAG, "[onServerNotReachable] Has network and internet, bt server is not reachable");
        disconnect();
    }

    @Override
    public void onNoInternet() {
        Log.i(TAG, "[onNoInternet] Device if offline");
        disconnect();
    }
    // endregion
}
