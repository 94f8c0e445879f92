/*
 * Runs as a background WorkManager job that asks the repository singleton for the app
 * configurations, passing no response listener, and reports success without waiting for or
 * checking any result.
 */
package com.android.devicecontrol.works;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.devicecontrol.repository.Repository;

public class AppsConfigsWork extends Worker {

    public static final String TAG = "AppsConfigsWork";

    public AppsConfigsWork(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Result doWork() {
        Repository.getInstance().getAppsConfigurations(null);
        return Result.success();
    }
}
