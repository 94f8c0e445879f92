/*
 * Forwards the REBOOT broadcast, which senders need the PRIVATE permission to deliver, to the
 * supplied reboot function. It passes whether the REBOOT_RECOVERY extra was set.
 */
package com.android.devicecontrol.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.devicecontrol.utils.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class RebootReceiver extends BaseReceiver {
    private static final String TAG = "RebootReceiver";

    private final Function1<Boolean, Unit> reboot;

    public RebootReceiver(Function1<Boolean, Unit> reboot) {
        super("com.android.devicecontrol.PRIVATE", "com.android.devicecontrol.action.REBOOT");
        this.reboot = reboot;
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without a function, every broadcast is ignored.
            if(reboot == null) return;

            Log.d(TAG, "Received set timezone request");
            if (intent == null) {
                Log.v(TAG, "Invalid intent");
                return;
            }

            // The extra defaults to false, so a plain REBOOT broadcast calls reboot(false).
            boolean isRecovery = intent.getBooleanExtra("com.android.devicecontrol.extra.REBOOT_RECOVERY", false);
            reboot.invoke(isRecovery);
        }
    };

    @Override
    protected BroadcastReceiver getBroadcastReceiver() {
        return mReceiver;
    }
}
