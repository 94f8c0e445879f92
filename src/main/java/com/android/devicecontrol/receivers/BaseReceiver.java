/*
 * Common base for the runtime-registered receivers. The constructor starts a HandlerThread named
 * after the subclass and builds an IntentFilter from the non-empty actions. register() hands the
 * subclass receiver, filter, permission and handler to DeviceControl, and unregister() removes the
 * receiver and stops the thread. The thread is never restarted, so each instance serves one
 * register/unregister cycle.
 */
package com.android.devicecontrol.receivers;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.utils.Log;

public abstract class BaseReceiver {
    private static final String TAG = "DeviceControlBaseRcvr";

    private final String mPermission;
    protected final IntentFilter mFilter = new IntentFilter();
    /**
     * One thread per instance, started in the constructor, so every subclass onReceive runs off
     * the main thread.
     */
    private final HandlerThread mHandlerThread = new HandlerThread(this.getClass().getSimpleName());
    private final Handler mHandler;

    /**
     * Null or empty actions are dropped. A null permission lets any sender deliver to the
     * receiver.
     */
    BaseReceiver(String permission, String... actions) {
        mPermission = permission;
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        for (String action : actions) {
            if (!TextUtils.isEmpty(action)) {
                mFilter.addAction(action);
            }
        }
    }

    public BaseReceiver register() {
        // With no actions the receiver is never registered, and unregister applies the same test
        // so it never unregisters a receiver that was not registered.
        if (mFilter.countActions() > 0) {
            Log.d(TAG, "Registering " + mFilter.countActions() + " actions");
            for (int i = 0; i < mFilter.countActions(); i++) {
                Log.d(TAG, "Action " + mFilter.getAction(i) + " registered");
            }
            DeviceControl.getInstance().registerReceiver(getBroadcastReceiver(), mFilter, mPermission, mHandler);
        }

        return this;
    }

    public void unregister() {
        if (mFilter.countActions() > 0) {
            DeviceControl.getInstance().unregisterReceiver(getBroadcastReceiver());
        }

        // Pending messages are removed before quitSafely, so queued broadcasts do not run after
        // unregister.
        mHandler.removeCallbacksAndMessages(null);
        mHandlerThread.quitSafely();
    }

    protected abstract BroadcastReceiver getBroadcastReceiver();
}
