package com.android.devicecontrol.works;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.devicecontrol.utils.StatusUtils;
import com.brimevia.services.newapiretrofit.models.SpeedTest;

public class GetStatusInfoWork extends Worker {

    public static final String TAG = "GetStatusInfoWork";
    /**
     * Static configuration set through addSpeedTestConfigs. It stays null until set, and null is
     * passed on to StatusUtils as is.
     */
    private static SpeedTest speedTest;

    public static void addSpeedTestConfigs(SpeedTest value) {
        speedTest = value;
    }

    public GetStatusInfoWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        StatusUtils.loadInfoStatus(speedTest, "ACTION_POOLING");
        return Result.success();
    }
}
