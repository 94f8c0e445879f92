/*
 * Fetches the permission set from the repository and stores it in preferences under "permissions".
 * On an error, the stored value is overwritten with null and the same worker is enqueued again one
 * hour later through WorkUtils. This repeats until a fetch succeeds.
 */
package com.android.devicecontrol.works;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.repository.IRepositoryResponse;
import com.android.devicecontrol.repository.Repository;
import com.brimevia.services.newapiretrofit.models.Permissions;
import com.brimevia.services.utils.PreferenceUtils;

import java.util.concurrent.TimeUnit;

public class GetPermissionsWork extends Worker {

    /**
     * Not final, and also used as the tag for the retry request in onError.
     */
    public static String TAG = "GetPermissionsWork";

    public GetPermissionsWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Repository.getInstance().getPermissions(new IRepositoryResponse() {
            @Override
            public void onSuccess(Object o) {
                // Unchecked cast: the success payload is expected to be a Permissions object.
                final Permissions permissions = (Permissions) o;
                Log.i(TAG, "Saving permissions: " + o.toString());
                PreferenceUtils.saveInPreferences(DeviceControl.getInstance(), "permissions", permissions);
            }

            @Override
            public void onError(com.brimevia.services.newapiretrofit.models.Error error) {
                // Storing null here means readers of "permissions" see no value until a later
                // fetch succeeds.
                PreferenceUtils.saveInPreferences(DeviceControl.getInstance(), "permissions", null);
                WorkUtils.enqueueDelayedRequest(TAG, GetPermissionsWork.class, 1, TimeUnit.HOURS);
            }
        });
        return Result.success();
    }
}
