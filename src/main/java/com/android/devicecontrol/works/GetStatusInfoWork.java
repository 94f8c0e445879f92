/*
 * Collects and reports device status through StatusUtils with the "ACTION_POOLING" action. The
 * speed test configuration comes from a static field set beforehand through addSpeedTestConfigs.
 * The collection runs as a Kotlin lambda passed to runRemoteControlWork and returns Unit to
 * satisfy that function type.
 */
package com.android.devicecontrol.works;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.devicecontrol.utils.StatusUtils;
import com.brimevia.services.newapiretrofit.models.SpeedTest;

import kotlin.Unit;

public class GetStatusInfoWork extends Worker {

    public static final String TAG = "GetStatusInfoWork";
    /**
     * Static, so a value set once applies to every later run. If it was never set, null is passed
     * to loadInfoStatus.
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
        // The remote control's battery is read first, so that the round reports it.
        RemoteControlWorkKt.runRemoteControlWork(() -> {
            StatusUtils.loadInfoStatus(speedTest, "ACTION_POOLING");
            return Unit.INSTANCE;
        });
        return Result.success();
    }
}
