/*
 * Keeps app-update scheduling in line with a maintenance time window. Each run reads the window,
 * the interval and the update-only flag from its input data. Inside the window it makes sure the
 * periodic AppsUpdateWork is queued; outside the window it cancels that work. Whatever the branch,
 * every run then enqueues a copy of itself with the same input data 15 minutes later, so the check
 * repeats without a periodic request.
 */
package com.android.devicecontrol.works;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.devicecontrol.utils.Log;
import com.android.devicecontrol.utils.Utils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class MaintenanceWork extends Worker {

    public static final String TAG  = "MWork";
    /**
     * These are filled from input data at the start of each doWork call and hold no value before
     * it runs.
     */
    String startTime;
    String endTime;
    int interval;
    boolean isUpdateOnly;

    public MaintenanceWork(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Worker.Result doWork() {
        Data inputData = getInputData();
        startTime = inputData.getString("EXTRA_M_START");
        endTime = inputData.getString("EXTRA_M_END");
        interval = inputData.getInt("EXTRA_INTERVAL", 0);
        isUpdateOnly = inputData.getBoolean("EXTRA_IS_UPDATE_ONLY", false);
        Log.i(TAG, " doWork startTime: " + startTime + " endTime: " + endTime);
        if (Utils.isInTimeWindow(startTime, endTime)) {

            try {
                // The enqueued check stops a second periodic request from being queued on every
                // 15-minute pass while one is already pending.
                if (!WorkUtils.isEnqueued("AppsUpdateWork")) {
                    android.util.Log.i(TAG, "Enqueuing app updates request...");
                    AppsUpdateWork.enqueuePeriodicRequest(interval, isUpdateOnly);
                }
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            android.util.Log.i(TAG, "Canceling verification...");
            AppsUpdateWork.cancelRequest();
        }

        WorkUtils.enqueueDelayedRequestWithDataWithoutNetwork(TAG, inputData, 15, TimeUnit.MINUTES,
                MaintenanceWork.class);

        return Worker.Result.success();
    }
}
