/*
 * Registers the device for push messages with either Pushy or Firebase Cloud Messaging and reports
 * the resulting token through Repository. enqueueRequest passes the platform and the last
 * registered token as input data to a one-time request that needs a network. doWork picks the
 * platform, and each registration path first skips all work when the stored token still matches
 * the live one. Failures go to processErrorResponse, which reports them, asks for an open socket
 * and re-enqueues this worker with a growing delay kept in static fields; onSuccess resets that
 * delay.
 */
package com.android.devicecontrol.works;

import android.content.Context;
import android.text.TextUtils;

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
import com.android.devicecontrol.utils.Utils;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.brimevia.services.newapiretrofit.models.ErrorFailure;
import com.brimevia.services.newapiretrofit.models.PushyData;
import com.brimevia.services.utils.Log;
import com.brimevia.services.utils.PreferenceUtils;

import java.util.concurrent.TimeUnit;

import me.pushy.sdk.Pushy;
import me.pushy.sdk.model.PushyDeviceCredentials;
import me.pushy.sdk.util.exceptions.PushyException;

public class RegisterPushServicesWork extends Worker implements IRepositoryResponse {

    public static final String TAG = "RegisterPushServicesWork";
    private static final String EXTRA_REGISTERED_NOTIFICATION_ID = "extra_registered_notification_id";
    private static final String EXTRA_PLATFORM_NAME = "extra_platform_name";
    private static final int TOKEN_REGISTER_SERVICE_FAILED = 2;
    /**
     * These are static, so the retry delay and failure count are shared by every instance in the
     * process and survive between runs. They start at 30 seconds and zero, and onSuccess returns
     * them there.
     */
    private static int initialDelayinSecs = 30;
    private static int count = 0;
    private String platform;
    private String registeredNotificationId;

    public RegisterPushServicesWork(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public static void enqueueRequest(String platform, String registeredNotificationId,
                                      int timeInSeconds) {
        Data data = new Data.Builder().putString(EXTRA_PLATFORM_NAME, platform)
                .putString(EXTRA_REGISTERED_NOTIFICATION_ID, registeredNotificationId).build();
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest request =
                new OneTimeWorkRequest.Builder(RegisterPushServicesWork.class)
                        .setConstraints(constraints)
                        .setInputData(data)
                        .setInitialDelay(timeInSeconds, TimeUnit.SECONDS)
                        .build();
        // This is unique work under TAG with REPLACE, so enqueuing again drops any pending
        // registration request and only the latest platform, token and delay are used.
        WorkManager.getInstance(DeviceControl.getInstance()).enqueueUniqueWork(TAG,
                ExistingWorkPolicy.REPLACE, request
        );
    }

    @NonNull
    @Override
    public Worker.Result doWork() {
        platform = getInputData().getString(EXTRA_PLATFORM_NAME);
        registeredNotificationId = getInputData().getString(EXTRA_REGISTERED_NOTIFICATION_ID);
        Log.i(TAG, "Platform: " + platform);

        // Matching ignores case. A platform other than these two does no registration but still
        // reaches the sleep and the success result below.
        if (platform.equalsIgnoreCase("pushy")) {
            registerPushy();
        } else if (platform.equalsIgnoreCase("Firebase")) {
            setupFirebase();
        }

        try {
            // Blocks the worker thread for 60 seconds before reporting success. The Firebase token
            // listener set in setupFirebase runs asynchronously and can finish inside this span.
            Thread.sleep(60 * 1000);
        } catch (InterruptedException exception) {
            exception.printStackTrace();
        }
        return Worker.Result.success();
    }

    private void processErrorResponse(String msg, String platform, int failureCode) {
        Log.e(TAG, msg);
        ErrorFailure errorFailure = new ErrorFailure();
        errorFailure.setErrorCode(failureCode);
        errorFailure.setErrorData(msg);
        Repository.getInstance().saveConnection(TOKEN_REGISTER_SERVICE_FAILED, -1);
        Repository.getInstance().sendPushFailure(errorFailure);
        Log.i(TAG, "Sending open socket command...");
        PreferenceUtils.saveBoolean(DeviceControl.getInstance(), "PREF_KEEP_OPEN", true);
        Utils.sendOpenSocketCommand(DeviceControl.getInstance(), true);
        // This is the backoff. The first failure keeps 30 seconds and only raises count; each
        // later failure doubles the delay. Retries therefore come after 30, 60, 120 and 240
        // seconds and so on, until onSuccess resets both fields.
        if (count > 0) {
            initialDelayinSecs = initialDelayinSecs * 2;
        }
        count = count + 1;
        Log.i(TAG, "Enqueuing request after " + initialDelayinSecs);
        enqueueRequest(platform, registeredNotificationId, initialDelayinSecs);
    }

    /**
     * Returns true only when a stored token exists and equals the token the platform holds now.
     * Any of these gives false and forces a fresh registration: an empty stored id, an
     * unregistered Pushy device, an unfinished or failed Firebase task, or an unknown platform.
     */
    private boolean isPreviousNotificationIdValid() {
        if (TextUtils.isEmpty(registeredNotificationId)) {
            return false;
        }

        if (platform.equalsIgnoreCase("pushy")) {
            if (Pushy.isRegistered(getApplicationContext())) {
                PushyDeviceCredentials deviceCredentials =
                        Pushy.getDeviceCredentials(DeviceControl.getInstance());
                Log.i(TAG, "Previous registered notification id: " + registeredNotificationId +
                        " pushy device token: " + deviceCredentials.token);
                return deviceCredentials.token.equals(registeredNotificationId);
            }
        } else if (platform.equalsIgnoreCase("Firebase")) {
            Task<String> token = FirebaseMessaging.getInstance().getToken();
            // getToken is not awaited here. isSuccessful is true only if the task has already
            // completed, so a token still being fetched counts as a mismatch.
            if (token.isSuccessful()) {
                String firebaseToken = token.getResult();
                Log.i(TAG, "Previous registered notification id: " + registeredNotificationId +
                        " firebase device token: " + firebaseToken);
                return firebaseToken != null && firebaseToken.equals(registeredNotificationId);
            }
        }
        return false;
    }

    private void registerPushy() {
        if (isPreviousNotificationIdValid()) {
            return;
        }

        // Check if the device is registered with Pushy
        if (Pushy.isRegistered(getApplicationContext())) {

            // Unregister the device from Pushy to drop potentially invalid tokens
            Log.i(TAG, "Unregistering device for potential invalid tokens...");
            Pushy.unregister(getApplicationContext());
        }

        try {
            // Pushy.register runs on this worker thread until it returns a token or throws a
            // PushyException. Any such exception goes to processErrorResponse and schedules a
            // retry.
            String deviceToken = Pushy.register(getApplicationContext());
            com.android.devicecontrol.utils.Log.i(TAG, "Pushy token: " + deviceToken);
            Pushy.listen(getApplicationContext());
            PushyData pushyData = new PushyData();
            pushyData.setNotificationId(deviceToken);
            try {
                // Waits 30 seconds after starting the listener, then sends the token with
                // putPushySync. That call gets no reference to this worker, unlike putPushyData in
                // setupFirebase.
                Thread.sleep(30 * 1000);
            } catch (InterruptedException exception) {
                exception.printStackTrace();
            }
            Repository.getInstance().putPushySync(pushyData);
        } catch (PushyException exception) {
            processErrorResponse("Error in registering pushy: " + exception.getMessage(), platform,
                    TOKEN_REGISTER_SERVICE_FAILED);
        }
    }

    private void setupFirebase() {
        if (isPreviousNotificationIdValid()) {
            return;
        }

        // initializeApp runs before FirebaseMessaging.getInstance, which needs a default
        // FirebaseApp to exist.
        FirebaseApp.initializeApp(DeviceControl.getInstance());
        // This listener runs after doWork's own thread has moved on, so its outcome arrives during
        // the 60-second sleep or later. An unsuccessful task goes to processErrorResponse, and a
        // token goes to putPushyData with this worker as the response handler.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                processErrorResponse(
                        "Fetching FCM registration token failed" + task.getException(),
                        platform, TOKEN_REGISTER_SERVICE_FAILED);
                return;
            }
            String token = task.getResult();
            Log.i(TAG, "Firebase token: " + token);
            PushyData pushyData = new PushyData();
            pushyData.setNotificationId(token);
            Repository.getInstance().putPushyData(pushyData, this);
        }).addOnFailureListener(e ->
                processErrorResponse("Failed in firebase register: " + e.getMessage(), platform,
                        TOKEN_REGISTER_SERVICE_FAILED));
    }

    @Override
    public void onSuccess(Object object) {
        // A successful token upload clears the backoff, so the next failure starts again at 30
        // seconds.
        count = 0;
        initialDelayinSecs = 30;
    }

    @Override
    public void onError(com.brimevia.services.newapiretrofit.models.Error error) {
        String msg = "Error in push API";
        int failureCode = TOKEN_REGISTER_SERVICE_FAILED;
        // A null error keeps the generic message. Either way the same failure code and retry path
        // are used.
        if (error != null) {
            msg = "Error in getting token from service: " + error.toString();
        }
        processErrorResponse(msg, platform, failureCode);
    }
}
