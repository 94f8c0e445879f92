/*
 * Starts HelpOperationsService through the application instance every time it runs, and reports
 * success without waiting for the service.
 */
package com.android.devicecontrol.works;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.services.HelpOperationsService;

public class HelpSyncWork extends Worker {

    public static final String TAG = "HelpSyncWork";

    public HelpSyncWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Intent intent = new Intent(DeviceControl.getInstance(), HelpOperationsService.class);
        DeviceControl.getInstance().startService(intent);
        return Result.success();
    }
}
