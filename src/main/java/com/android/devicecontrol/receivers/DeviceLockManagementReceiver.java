/*
 * Turns lock broadcasts into calls on two supplied functions. LOCK_DEVICE and UNLOCK_DEVICE both
 * only trigger checkLockStatusFunc. LOCK_UNLOCK_DEVICE and LOCK_UNLOCK_AIDL carry the requested
 * state, whether to send the lock status, and a reason code. Senders need the PRIVATE permission,
 * and nothing is handled unless both functions were supplied.
 */
package com.android.devicecontrol.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.android.devicecontrol.remoteassistance.model.command.DeviceLockReason;
import com.android.devicecontrol.utils.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function3;

public class DeviceLockManagementReceiver extends BaseReceiver {
    private static final String TAG = "DeviceLockManagementReceiver";

    private final Function0<Unit> checkLockStatusFunc;
    private final Function3<Boolean, Boolean, Integer, Unit> lockUnlockDeviceFunc;

    public DeviceLockManagementReceiver(Function0<Unit> checkLockStatusFunc,
                                        Function3<Boolean, Boolean, Integer, Unit> lockUnlockDeviceFunc) {
        super("com.android.devicecontrol.PRIVATE", "com.android.devicecontrol.action.LOCK_DEVICE", "LOCK_UNLOCK_DEVICE", "LOCK_UNLOCK_AIDL", "com.android.devicecontrol.action.UNLOCK_DEVICE");
        this.checkLockStatusFunc = checkLockStatusFunc;
        this.lockUnlockDeviceFunc = lockUnlockDeviceFunc;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If either function is null, every broadcast is ignored, including the check-only
            // ones.
            if (checkLockStatusFunc == null || lockUnlockDeviceFunc == null) return;

            if (intent == null || TextUtils.isEmpty(intent.getAction())) {
                Log.v(TAG, "Invalid intent");
                return;
            }

            Log.i(TAG, "Received action: " + intent.getAction());
            // The action name is not passed on, so lock and unlock lead to the same call.
            if (intent.getAction().equals("com.android.devicecontrol.action.LOCK_DEVICE") ||
                    intent.getAction().equals("com.android.devicecontrol.action.UNLOCK_DEVICE")) {
                checkLockStatusFunc.invoke();
            } else if (intent.getAction().equals("LOCK_UNLOCK_AIDL") || intent.getAction().equals("LOCK_UNLOCK_DEVICE")) {
                // Both flags default to false, so a bare LOCK_UNLOCK_DEVICE calls
                // lockUnlockDeviceFunc(false, false, DEFAULT's value).
                boolean lockUnlock = intent.getBooleanExtra("EXTRA_LOCK_UNLOCK", false);
                boolean sendLockStatus = intent.getBooleanExtra("EXTRA_SEND_LOCK_STATUS", false);
                Log.i(TAG, "lockUnlock= " + lockUnlock);
                lockUnlockDeviceFunc.invoke(lockUnlock, sendLockStatus, intent.getIntExtra("EXTRA_LOCK_REASON", DeviceLockReason.DEFAULT.getValue()));
            }
        }
    };

    @Override
    protected BroadcastReceiver getBroadcastReceiver() {
        return mReceiver;
    }
}
