/*
 * Maps two broadcasts to supplied functions. SEND_DEVICE_STATUS_PERIODIC sends the device status,
 * tagged with a remote action id when the intent carries one. CHANGE_LOCK_STATUS runs the
 * check-lock function. The permission is null, so any sender reaching the filter can trigger
 * either action.
 */
package com.android.devicecontrol.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public class SendStatusReceiver extends BaseReceiver {
    private static final String TAG = "SendStatusReceiver";

    /**
     * Any of the three functions may be null. Each branch checks its own function first, so a
     * missing one makes that case a no-op.
     */
    private final Function0<Unit> checkLockStatusFunc,sendDeviceStatusFunc;
    private final Function1<String, Unit> sendDeviceStatusForActionFunc;

    public SendStatusReceiver(Function0<Unit> checkLockStatusFunc,
                              Function0<Unit> sendDeviceStatusFunc, Function1<String, Unit> sendDeviceStatusForActionFunc) {
        super(null, "SEND_DEVICE_STATUS_PERIODIC", "CHANGE_LOCK_STATUS");
        this.checkLockStatusFunc = checkLockStatusFunc;
        this.sendDeviceStatusFunc = sendDeviceStatusFunc;
        this.sendDeviceStatusForActionFunc = sendDeviceStatusForActionFunc;
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals("SEND_DEVICE_STATUS_PERIODIC")) {
                Log.i(TAG, "received action: " + intent.getAction());
                // When REMOTE_ACTION_ID is present, only the per-action function is tried, even if
                // it is null and the plain one is not. For example, id "abc" with a null
                // sendDeviceStatusForActionFunc sends nothing.
                String remoteActionId = intent.getStringExtra("REMOTE_ACTION_ID");
                if(remoteActionId != null){
                    if(sendDeviceStatusForActionFunc != null){
                        sendDeviceStatusForActionFunc.invoke(remoteActionId);
                    }
                }else{
                    if(sendDeviceStatusFunc != null){
                        sendDeviceStatusFunc.invoke();
                    }
                }
            } else if (intent.getAction() != null && intent.getAction().equals("CHANGE_LOCK_STATUS")) {
                Log.i(TAG, "received action: " + intent.getAction());
                if (checkLockStatusFunc != null) {
                    checkLockStatusFunc.invoke();
                }
            }
        }
    };

    @Override
    protected BroadcastReceiver getBroadcastReceiver() {
        return receiver;
    }
}
