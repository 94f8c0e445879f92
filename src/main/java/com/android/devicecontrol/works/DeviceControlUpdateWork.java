/*
 * Reports this app's version name, package name and the system build display id to the server as a
 * one-time job that needs a network. enqueueRequest stores the delay in the input data. doWork
 * copies it into a static field so that the error callback can re-enqueue with the same delay.
 * This forms a retry loop that continues on every error except a null one or a 401 status.
 */
package com.android.devicecontrol.works;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.repository.IRepositoryResponse;
import com.android.devicecontrol.repository.Repository;
import com.brimevia.services.newapiretrofit.models.DeviceControlData;
import com.brimevia.services.utils.Utils;

import java.util.concurrent.TimeUnit;

public class DeviceControlUpdateWork extends Worker {

    public static final String TAG = "DeviceControlUpdateWork";
    private static final String DELAY_PERIOD = "DELAY_PERIOD";
    /**
     * Static and shared by all instances. doWork writes it and the asynchronous onError callback
     * reads it, so a later run can change the value an earlier callback uses.
     */
    private static int delay;

    public DeviceControlUpdateWork(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    /**
     * The delay is in milliseconds and is also carried in the input data so that retries reuse it.
     * Example: enqueueRequest(60000) waits one minute, and each retry then waits one minute again.
     * REPLACE under the class's simple name means a new call replaces any pending request.
     */
    public static void enqueueRequest(int delay) {
        Data data = new Data.Builder().putInt(DELAY_PERIOD, delay).build();
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(DeviceControlUpdateWork.class)
                .setConstraints(constraints)
                .setInputData(data)
                .setInitialDelay(delay, TimeUnit.MILLISECONDS).build();
        WorkManager.getInstance(DeviceControl.getInstance()).enqueueUniqueWork(DeviceControlUpdateWork.class.getSimpleName(),
                ExistingWorkPolicy.REPLACE, workRequest);
    }

    @NonNull
    @Override
    public Result doWork() {

        try {
            Data data = getInputData();
            // When the key is missing the value is 0, so a retry triggered from this run is
            // enqueued with no initial delay.
            delay = data.getInt(DELAY_PERIOD, 0);

            DeviceControlData deviceControlData = new DeviceControlData();
            PackageInfo pInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);

            deviceControlData.setVersion(pInfo.versionName);
            deviceControlData.setPackageName(pInfo.packageName);
            // Reads the ro.build.display.id system property through the shared Utils helper.
            deviceControlData.setBuildNumber(Utils.getSystemProp("ro.build.display.id"));

            Log.i(TAG, "Submitting: " + deviceControlData.toString());

            Repository.getInstance().deviceControlUpdate(deviceControlData, new IRepositoryResponse() {
                @Override
                public void onSuccess(Object o) {
                    Log.i(TAG, "Device control info successfully updated.");
                }

                @Override
                public void onError(com.brimevia.services.newapiretrofit.models.Error error) {
                    // A null error or a 401 status ends the loop without re-enqueuing. Every other
                    // error schedules the same job again.
                    if (error == null || error.getStatus().equals("401")) {
                        return;
                    }
                    Log.e(TAG, "An error has occurred, restarting in " + delay + "minutes");
                    enqueueRequest(delay);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returns before the repository callback may have run, so success here says nothing about
        // the upload.
        return Result.success();
    }
}
