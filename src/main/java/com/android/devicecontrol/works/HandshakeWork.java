/*
 * Decides between scheduling configuration sync and performing the server handshake. If the
 * repository already reports a handshake and the request did not come through AIDL, a preference
 * flag is set and HelpSyncWork is enqueued. Otherwise the handshake runs on RxJava's single
 * scheduler with this object as the listener. On success, all work is cancelled and the same
 * flag-and-enqueue follows; on a null error, only HelpSyncWork is enqueued.
 */
package com.android.devicecontrol.works;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.repository.IRepositoryResponse;
import com.android.devicecontrol.repository.Repository;
import com.brimevia.services.utils.PreferenceUtils;

import io.reactivex.schedulers.Schedulers;

public class HandshakeWork extends Worker implements IRepositoryResponse {

    public static final String TAG = "HandshakeWork";

    public HandshakeWork(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {

        final Repository repository = Repository.getInstance();
        final Data data = getInputData();
        // A request marked as coming from AIDL forces a new handshake even when one is already
        // recorded.
        final boolean isAIDL = data.getBoolean("EXTRA_IS_FROM_AIDL", false);

        if (repository.isHandshake() && !isAIDL) { // if device is already handshake, get device configs
            Log.i(TAG, "doWork device is handshaked, scheduling get configs...");
            PreferenceUtils.saveBoolean(DeviceControl.getInstance(), "PREF_SCHEDULE_CONFIGS", true);
            WorkUtils.enqueueRequestWithoutNetwork(HelpSyncWork.TAG, HelpSyncWork.class);
        } else { //if device is not handshake or the request came from AIDL, perform handshake
            Log.i(TAG, "doWork Executing handshake... ");
            // The result arrives asynchronously in onSuccess or onError, while doWork has already
            // returned success.
            repository.handShake(this, Schedulers.single());
        }
        return Result.success();
    }

    @Override
    public void onSuccess(Object o) {
        // Cancels everything through WorkUtils before enqueueing HelpSyncWork, so that job is the
        // one queued after the cancel.
        WorkUtils.cancelAll();
        PreferenceUtils.saveBoolean(DeviceControl.getInstance(), "PREF_SCHEDULE_CONFIGS", true);
        WorkUtils.enqueueRequestWithoutNetwork(HelpSyncWork.TAG, HelpSyncWork.class);
    }

    @Override
    public void onError(com.brimevia.services.newapiretrofit.models.Error error) {
        // Only a null error falls back to starting the sync. A non-null error leaves nothing
        // scheduled from here.
        if (error == null) {
            WorkUtils.enqueueRequestWithoutNetwork(HelpSyncWork.TAG, HelpSyncWork.class);
        }
    }
}
