/*
 * Checks two apps for newer builds and hands any it finds to the remote-assistance service for
 * installation. doWork only starts Repository.selfUpdate with this worker as callback and reports
 * success at once. The real work happens in onSuccess, which compares the device-control entry
 * with a fixed version code and the second entry with the version of an installed package. It
 * collects the newer ones, then either starts RemoteAssistanceService with them or broadcasts them
 * to the running service. Errors from the repository are ignored.
 */
package com.android.devicecontrol.works;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.R;
import com.android.devicecontrol.repository.IRepositoryResponse;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.services.RemoteAssistanceService;
import com.android.devicecontrol.utils.Utils;
import com.brimevia.services.newapiretrofit.models.AppData;
import com.brimevia.services.newapiretrofit.models.SelfUpdateData;
import com.brimevia.services.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * This worker checks for updates for device control and ota apps
 * and installs them if any available.
 */
public class SelfUpdateWork extends Worker implements IRepositoryResponse {

    public static final String TAG = "SelfUpdateWork";

    public SelfUpdateWork(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Now, we are going to perform check for updates for device control and WeUpdate apps.
        Repository.getInstance().selfUpdate(this);
        // Success is reported before the repository answers, so WorkManager sees no failure or
        // retry even if the update check errors later.
        return Result.success();
    }

    @Override
    public void onSuccess(Object object) {
        // We have data from our service, let's proceed with self update tasks.
        SelfUpdateData data = (SelfUpdateData) object;
        Log.i(TAG, "SelfUpdate onSuccess: " + data.toString());
        ArrayList<AppData> toBeUpdateApps = new ArrayList<>();

        // First, we will perform version checking for device control app.
        AppData appData = data.getDeviceControl();
        // All three fields must be present; if any is missing, the entry is treated as no update.
        // The version code string is parsed with Integer.parseInt and compared with the constant
        // 1296: a code of 1300 is queued, and 1296 or lower is skipped.
        if (appData != null && appData.getApkPath() != null && appData.getVersionName() != null &&
                appData.getVersionCode() != null) {
            Log.i(TAG, "current version code: " + 1296 + " update version " +
                    "code: " + appData.getVersionCode());
            int currentV = 1296;
            int updateV = Integer.parseInt(appData.getVersionCode());
            if (updateV > currentV) {
                // The entry from the server is given this fixed package name before it joins the
                // install list.
                appData.setPackageName("com.chipmunk.devicecontrol");
                toBeUpdateApps.add(appData);
            } else {
                Log.i(TAG, "New update is older or the same than current version, " +
                                "aborting installation...");
            }
        } else {
            Log.i(TAG, "No update available for Device Control app.");
        }

        // Now, we need to check if we have update for WeUpdate app.
        AppData otaAppdata = data.getOta();
        if (otaAppdata != null && otaAppdata.getVersionCode() != null &&
                otaAppdata.getVersionName() != null && otaAppdata.getApkPath() != null) {
            // We need to track if WeUpdate is installed in the system.
            PackageManager packageManager = DeviceControl.getInstance().getPackageManager();
            // Scans every installed package for the name in the update_app_package resource. If
            // that package is not installed, no update is queued for it, even when the server
            // offers one.
            List<PackageInfo> packages = packageManager.getInstalledPackages(PackageManager.GET_ACTIVITIES);
            for (PackageInfo packageInfo : packages) {
                if (packageInfo.packageName.equals(DeviceControl.getInstance().getString(R.string
                        .update_app_package))) {
                    int currentV = packageInfo.versionCode;
                    int updateV = Integer.parseInt(otaAppdata.getVersionCode());
                    // Only a strictly higher server code is queued; for example, installed 10 and
                    // offered 11 is queued. The loop stops at the first matching package either
                    // way.
                    if (currentV < updateV) {
                        Log.i(TAG, "Found update for ota update: " + "current version: " + currentV + " update "
                                + "version code: " + otaAppdata.getVersionCode());
                        otaAppdata.setPackageName(packageInfo.packageName);
                        toBeUpdateApps.add(otaAppdata);
                    }
                    break;
                }
            }
        } else {
            Log.i(TAG, "No update available " +
                    "for WeUpdate app.");
        }

        if (!toBeUpdateApps.isEmpty()) {
            // If the service is not running, it is started with the list. Otherwise the list goes
            // to the running instance as a SELF_UPDATE broadcast under EXTRA_APK_URL. The if/else
            // means the list is never sent both ways.
            if (!Utils.checkIsServiceRunning(DeviceControl.getInstance(),
                    RemoteAssistanceService.class)) {
                RemoteAssistanceService.startServiceSelfUpdate(toBeUpdateApps,
                        DeviceControl.getInstance());
            } else {
                Log.i(TAG, "Performing auto updates...");
                Intent intent = new Intent("SELF_UPDATE");
                intent.putParcelableArrayListExtra("EXTRA_APK_URL", toBeUpdateApps);
                Utils.sendBroadCast(DeviceControl.getInstance(), intent);
            }
        }
    }

    @Override
    public void onError(com.brimevia.services.newapiretrofit.models.Error error) {
        // Do nothing.
    }
}
