/*
 * Schedules a daily periodic JobScheduler job under id 101 whose only action is a log line.
 * Scheduling again with the same id replaces the earlier job. onStartJob returns false, so each
 * run finishes at once. onStopJob returns false, so an interrupted run is not rescheduled.
 */
package com.android.devicecontrol.works;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import java.util.concurrent.TimeUnit;

public class TestJob extends JobService {

    private static final String TAG = "TestJob";

    public static void startPooling(Context context) {
        JobInfo jobInfo = new JobInfo.Builder(
                101, new ComponentName(context, TestJob.class))
                .setPeriodic(TimeUnit.DAYS.toMillis(1))
                .build();
        JobScheduler jobScheduler =
                (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        jobScheduler.schedule(jobInfo);
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.i(TAG, "TestJob is running...");
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }
}
