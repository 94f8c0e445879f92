package com.android.devicecontrol.works;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.remoteassistance.model.command.DeviceLockReason;
import com.android.devicecontrol.services.RemoteAssistanceService;
import com.android.devicecontrol.utils.Utils;

/**
 * Locks the device through RemoteAssistanceService. The input data supplies the lock reason and
 * whether the lock status should also be sent through the API. A service that is not running is
 * started with these values; a running one gets them through a LOCK_UNLOCK_DEVICE broadcast in
 * which EXTRA_LOCK_UNLOCK is true.
 */
public class LockDeviceWork extends Worker {

    public static final String TAG = "LockDeviceWork";
    private Data parametersData;

    public LockDeviceWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        // The input data is captured once in the constructor, and doWork reads it from this field.
        parametersData = workerParams.getInputData();
    }

    @NonNull
    @Override
    public Result doWork() {
        // Defaults: the reason is 0 only when no data object exists. When the data exists but the
        // key is missing, the reason becomes DeviceLockReason.DEFAULT's value, and updateViaApi
        // stays false.
        int reason = 0;
        boolean updateViaApi = false;
        if (parametersData != null) {
            updateViaApi = parametersData.getBoolean("update_via_api", false);
            reason = parametersData.getInt("lock_reason", DeviceLockReason.DEFAULT.getValue());
        }

        Log.i(TAG, "Locking device, update via api: " + updateViaApi);

        // Starting the service passes true as the lock flag, matching the EXTRA_LOCK_UNLOCK value
        // sent in the broadcast path.
        if (!Utils.checkIsServiceRunning(DeviceControl.getInstance(), RemoteAssistanceService.class)) {
            RemoteAssistanceService.startServiceLockUnlock(DeviceControl.getInstance(), reason, true, updateViaApi);
        } else {
            final Intent intent = new Intent("LOCK_UNLOCK_DEVICE");
            intent.setAction("LOCK_UNLOCK_DEVICE");
            intent.putExtra("EXTRA_LOCK_UNLOCK", true);
            intent.putExtra("EXTRA_SEND_LOCK_STATUS", updateViaApi);
            intent.putExtra("EXTRA_LOCK_REASON", reason);
            Utils.sendBroadCast(DeviceControl.getInstance(), intent);
        }

        return Result.success();
    }
}
