/*
 * Watches screen on/off broadcasts. Screen off cancels SleepTimerService, screen on runs the
 * check-lock function, and every registered Listener then gets onDisplayOn or onDisplayOff.
 * Listeners are added and removed under mLock, and onReceive copies the list under the same lock
 * so the callbacks run without holding it. setCheckLockStatusFunc has to be called first, because
 * onReceive ignores all events while that function is null.
 */
package com.android.devicecontrol.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.R;
import com.android.devicecontrol.server.socketio.ISocketIoImpl;
import com.android.devicecontrol.services.SleepTimerService;
import com.android.devicecontrol.utils.Log;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class DisplayStatusReceiver extends BaseReceiver {
    private static final String TAG = "DisplayStatusReceiver";

    private final List<Listener> mListeners;
    private final Object mLock;
    private Function0<Unit> checkLockStatusFunc;
    private boolean mSendDisplayRealTimeStatus;

    public DisplayStatusReceiver() {
        // The permission is null so the system's screen broadcasts get through. SCREEN_ON and
        // SCREEN_OFF reach only receivers registered at runtime, which is why this goes through
        // BaseReceiver.
        super(null, Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON);
        mLock = new Object();
        mListeners = new ArrayList<>();

        // The resource flag is read only when a server connection exists at construction time;
        // otherwise it stays false.
        if (ISocketIoImpl.INSTANCE.hasServerConnection()) {
            mSendDisplayRealTimeStatus = DeviceControl.getInstance().getResources().getBoolean(R.bool.send_real_time_display_status);
            Log.d(TAG, (mSendDisplayRealTimeStatus ? "" : "NOT ") + "sending real time display analytics");
        }
    }


    @Override
    protected BroadcastReceiver getBroadcastReceiver() {
        return mReceiver;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Until a function is set, listeners receive no display callbacks either.
            if(checkLockStatusFunc == null) return;

            if (intent == null || TextUtils.isEmpty(intent.getAction())) {
                Log.d(TAG, "[mDisplayStatusReceiver] Intent not valid");
                return;
            }

            // Any action other than SCREEN_ON counts as off; the filter admits only SCREEN_OFF and
            // SCREEN_ON.
            boolean isScreenOn = intent.getAction().equals(Intent.ACTION_SCREEN_ON);
            Log.d(TAG, "[mDisplayStatusReceiver] Device has been turned " + (isScreenOn ? "ON" : "OFF"));

            if (!isScreenOn) {
                SleepTimerService.cancel(DeviceControl.getInstance());
            } else {
                checkLockStatusFunc.invoke();
            }

            // Listeners are called on a copy taken under the lock, so one added or removed during
            // dispatch only affects the next broadcast.
            List<Listener> listeners;
            synchronized (mLock) {
                listeners = new ArrayList<>(mListeners);
            }
            for (Listener listener : listeners) {
                if (isScreenOn) {
                    listener.onDisplayOn();
                } else {
                    listener.onDisplayOff();
                }
            }
        }
    };

    /**
     * Listeners are cleared before super.unregister stops the handler thread.
     */
    @Override
    public void unregister() {
        // Iterate over a copy, since removeListener modifies the list
        for (Listener listener : new ArrayList<>(mListeners)) {
            removeListener(listener);
        }

        super.unregister();
    }

    public void setCheckLockStatusFunc(Function0<Unit> checkLockStatusFunc){
        this.checkLockStatusFunc = checkLockStatusFunc;
    }

    public void addListener(Listener listener) {
        synchronized (mLock) {
            mListeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        synchronized (mLock) {
            mListeners.remove(listener);
        }
    }

    /**
     * Both callbacks run on the BaseReceiver handler thread, not the main thread.
     */
    public interface Listener {
        void onDisplayOn();

        void onDisplayOff();
    }
}
