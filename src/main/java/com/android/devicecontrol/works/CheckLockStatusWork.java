/*
 * Asks RemoteAssistanceService to re-check the device lock status. If the service is not running,
 * it is started with that request; if it is running, a CHANGE_LOCK_STATUS broadcast is sent to it
 * instead. Either way, the job reports success at once.
 */
package com.android.devicecontrol.works;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.services.RemoteAssistanceService;
import com.android.devicecontrol.utils.Utils;

public class CheckLockStatusWork extends Worker {

    public static final String TAG = "CheckLockStatusWork";

    public CheckLockStatusWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.i(TAG, "Sending broadcast to check lock status...");
        // The service check picks the delivery path: a service that is not running would not
        // receive the broadcast, so it has to be started with the request instead.
        if(!Utils.checkIsServiceRunning(DeviceControl.getInstance(), RemoteAssistanceService.class)) {
            Log.i(TAG, "Service not running, staring...");
            RemoteAssistanceService.startServiceChangeLockStatus(DeviceControl.getInstance());
        }else {
            Log.i(TAG, "Service running, sending broadcast...");
            final Intent changeStatusIntent = new Intent("CHANGE_LOCK_STATUS");
            Utils.sendBroadCast(DeviceControl.getInstance(), changeStatusIntent);
        }
        return Result.success();
    }

}
