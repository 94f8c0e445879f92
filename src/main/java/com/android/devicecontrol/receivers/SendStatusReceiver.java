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

    private final Function0<Unit> lockUnlockDeviceFunc,sendDeviceStatusFunc0;
    private final Function1<String, Unit> sendDeviceStatusFunc1;

    public SendStatusReceiver(Function0<Unit> lockUnlockDeviceFunc,
                              Function0<Unit> sendDeviceStatusFunc0, Function1<String, Unit> sendDeviceStatusFunc1) {
        super(null, "SEND_DEVICE_STATUS_PERIODIC", "CHANGE_LOCK_STATUS");
        this.lockUnlockDeviceFunc = lockUnlockDeviceFunc;
        this.sendDeviceStatusFunc0 = sendDeviceStatusFunc0;
        this.sendDeviceStatusFunc1 = sendDeviceStatusFunc1;
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null && intent.getAction().equals("SEND_DEVICE_STATUS_PERIODIC")) {
                Log.i(TAG, "received action: " + intent.getAction());
                String remoteActionId = intent.getStringExtra("REMOTE_ACTION_ID");
                if(remoteActionId != null){
                    if(sendDeviceStatusFunc1 != null){
                        sendDeviceStatusFunc1.invoke(remoteActionId);
                    }
                }else{
                    if(sendDeviceStatusFunc0 != null){
                        sendDeviceStatusFunc0.invoke();
                    }
                }
            } else if (intent.getAction() != null && intent.getAction().equals("CHANGE_LOCK_STATUS")) {
                Log.i(TAG, "received action: " + intent.getAction());
                if (lockUnlockDeviceFunc != null) {
                    lockUnlockDeviceFunc.invoke();
                }
            }
        }
    };

    @Override
    protected BroadcastReceiver getBroadcastReceiver() {
        return receiver;
    }
}
