/*
 * Makes sure MonitorConnectivityService is running, starting it if needed. Each run then enqueues
 * the next one 15 minutes later with no network constraint, so the check repeats for as long as
 * the chain continues.
 */
package com.android.devicecontrol.works;

import android.content.Context;
import android.content.Intent;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.services.MonitorConnectivityService;
import com.android.devicecontrol.utils.Utils;

import java.util.concurrent.TimeUnit;

public class CheckConnectivtyWork extends Worker {

    public static final String TAG = "CheckConnectivtyWork";

    public CheckConnectivtyWork(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @Override
    public Result doWork() {
        if (!Utils.checkIsServiceRunning(DeviceControl.getInstance(), MonitorConnectivityService.class)) {
            final Intent intent = new Intent(DeviceControl.getInstance(), MonitorConnectivityService.class);
            DeviceControl.getInstance().startService(intent);
        }
        // The next run is scheduled even when the service was already running. If this step were
        // skipped, the periodic check would stop after this run.
        WorkUtils.enqueueDelayedRequestWithoutNetwork(TAG, CheckConnectivtyWork.class, 15, TimeUnit.MINUTES);
        return Result.success();
    }
}
