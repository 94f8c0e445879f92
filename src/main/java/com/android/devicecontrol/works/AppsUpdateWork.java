/*
 * Compares the app list returned by the repository with the packages installed on the device, and
 * collects the apps to install, update, reinstall or downgrade. It then hands that list to
 * RemoteAssistanceService, either by starting the service or by broadcasting to the copy already
 * running. doWork reads the input flag into a static field and starts the repository call. The
 * outcome comes back later through onSuccess or onError on the same object, and onSuccess reads
 * that static field. The two enqueue methods and cancelRequest all use the class's simple name as
 * the unique work name, so they act on one shared schedule.
 */
package com.android.devicecontrol.works;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.database.AppEntity;
import com.android.devicecontrol.repository.IRepositoryResponse;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.services.RemoteAssistanceService;
import com.android.devicecontrol.utils.Utils;
import com.brimevia.services.newapiretrofit.models.AppData;
import com.brimevia.services.utils.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.ISODateTimeFormat;

public class AppsUpdateWork extends Worker implements IRepositoryResponse {

    public static final String TAG = "AppsUpdateWork";
    /**
     * Static, so one value is shared by every instance. doWork writes it before the repository
     * call and onSuccess reads it, which means the most recent doWork run decides whether apps
     * that are not installed get added.
     */
    private static boolean isUpdateOnly;

    public AppsUpdateWork(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    /**
     * Schedules a repeating job that runs only with a connected network. Because of REPLACE,
     * enqueuing again under the same unique name replaces the schedule set by either enqueue
     * method.
     */
    public static void enqueuePeriodicRequest(int hours, boolean isUpdate) {
        Data data = new Data.Builder().putBoolean("IS_UPDATE", isUpdate).build();
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(AppsUpdateWork.class, hours, TimeUnit.HOURS)
                .setInputData(data)
                .setConstraints(constraints).build();
        WorkManager.getInstance(DeviceControl.getInstance()).enqueueUniquePeriodicWork(AppsUpdateWork.class.getSimpleName(),
                ExistingPeriodicWorkPolicy.REPLACE, workRequest);
    }

    /**
     * Works like enqueuePeriodicRequest but also stores the two time strings in the input data. It
     * uses the same unique name, so whichever method runs last defines the schedule.
     */
    public static void enqueueRequest(int hours, boolean isUpdate, String extraStart, String extraEnd) {
        Data data = new Data.Builder().putString("EXTRA_START_TIME", extraStart).putString("EXTRA_START_END_TIME", extraEnd).putBoolean("IS_UPDATE", isUpdate).build();
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        PeriodicWorkRequest workRequest = new PeriodicWorkRequest.Builder(AppsUpdateWork.class, hours, TimeUnit.HOURS)
                .setInputData(data)
                .setConstraints(constraints).build();
        WorkManager.getInstance(DeviceControl.getInstance()).enqueueUniquePeriodicWork(AppsUpdateWork.class.getSimpleName(),
                ExistingPeriodicWorkPolicy.REPLACE, workRequest);
    }

    /**
     * Cancels the shared unique name, so it stops a schedule set by either enqueue method.
     */
    public static void cancelRequest() {
        WorkManager.getInstance(DeviceControl.getInstance()).cancelUniqueWork(AppsUpdateWork.class.getSimpleName());
    }

    @Override
    public Result doWork() {
        Data data = getInputData();
        // Defaults to false when the key is absent, and then apps that are not installed are also
        // queued.
        isUpdateOnly = data.getBoolean("IS_UPDATE", false);
        Log.i(TAG, "doWork isUpdateOnly: " + isUpdateOnly);
        // The call passes this object as the listener, so the result is handled in onSuccess.
        // doWork returns success straight away, whatever the outcome.
        Repository.getInstance().checkAppsToInstallOrUpdate(this);
        return Result.success();
    }

    @Override
    public void onSuccess(Object o) {
        // Unchecked cast: the repository result is expected to be a list of AppData.
        final List<AppData> appDataResult = (List<AppData>) o;
        final List<PackageInfo> installedPackages = DeviceControl.getInstance().getPackageManager()
                .getInstalledPackages(PackageManager.GET_ACTIVITIES);
        if (appDataResult != null && !appDataResult.isEmpty()) {
            ArrayList<AppData> appToInstall = new ArrayList<>();
            for (AppData app : appDataResult) {
                // Entries without a package name or version code are skipped, so they are never
                // installed and never marked as found.
                if (app.getPackageName() == null || app.getVersionCode() == null) {
                    continue;
                }
                boolean found = false;
                // Linear scan; once a version comparison for the matching package has been
                // handled, it breaks out.
                for (PackageInfo info : installedPackages) {
                    if (app.getPackageName().equals(info.packageName)) {
                        Log.i(TAG, "Found installed app: " + info.packageName + " version code: " +
                                info.versionCode + " update app version code: " + app.getVersionCode());
                        found = true;
                        //if remote apps version code is higher
                        if (Integer.parseInt(app.getVersionCode()) > info.versionCode) {
                            Log.i(TAG, "Found update: " + info.packageName + " version code: " +
                                    info.versionCode + " update to version: " + app.getVersionCode());
                            appToInstall.add(app);
                            break;
                        }

                        //if version codes are the same
                        if (Integer.parseInt(app.getVersionCode()) == info.versionCode) {
                            Log.i(TAG, "Found app: " + info.packageName + " same version code: " + info.versionCode);
                            if (app.isReplaceExisting()) {
                                eraseRecordsMoreThanAYear();
                                checkRecordsOfInstalledApps(app, appToInstall);
                            } else {
                                if (app.isAllowTestPackage()) {
                                    app.setUninstallPrevious(false);
                                    appToInstall.add(app);
                                }
                            }
                            break;
                        }

                        //if remote apps version code is lower
                        if (Integer.parseInt(app.getVersionCode()) < info.versionCode) {
                            if (app.isAllowDowngrade()) {
                                Log.i(TAG, "Found app: " + info.packageName + " version code: " +
                                        info.versionCode + " downgrade to version: " + app.getVersionCode());
                                eraseRecordsMoreThanAYear();
                                checkRecordsOfInstalledApps(app, appToInstall);
                            }
                            break;
                        }
                    }
                }

                //if not installed, install it (only when not limited to updates)
                if (!found) {
                    if (!isUpdateOnly) {
                        Log.i(TAG, "Adding: " + app.getPackageName());
                        appToInstall.add(app);
                    }
                }
            }

            if (!appToInstall.isEmpty()) {
                // A service that is not running gets the list at startup. A running one receives
                // it through the INSTALL_OR_UPDATE_APPS broadcast under the EXTRA_APK_URL extra.
                if (!Utils.checkIsServiceRunning(DeviceControl.getInstance(), RemoteAssistanceService.class)) {
                    Log.i(TAG, "Service not running, starting it...");
                    RemoteAssistanceService.startServiceInstallOrUpdateApp(appToInstall, DeviceControl.getInstance());
                } else {
                    Log.i(TAG, "Service is running, sending broadcast");
                    Intent intent = new Intent("INSTALL_OR_UPDATE_APPS");
                    intent.putParcelableArrayListExtra("EXTRA_APK_URL", appToInstall);
                    Utils.sendBroadCast(DeviceControl.getInstance(), intent);
                }
            }

        } else {
            Log.i(TAG, "Empty list, no apps to install or update.");
        }
    }

    /**
     * Decides from the local install history whether to queue an app whose installed version is
     * equal or newer. Without an id, without a stored record or without a launch date, the app is
     * queued. Otherwise it is queued only when the recorded installation is strictly earlier than
     * the remote launch time. Example: installed three days before launch gives a queued app,
     * while installed at or after launch gives a skip. Every queued app has uninstallPrevious set
     * to false.
     */
    private void checkRecordsOfInstalledApps(AppData app, List<AppData> appToInstall) {
        if (!TextUtils.isEmpty(app.getId())) {
            AppEntity entity = Repository.getInstance().getById(app.getId());
            if (entity != null && app.getLaunchDateTime() != null) {
                Log.i(TAG, "Checking launch date: " + app.getLaunchDateTime() + " " +
                        "last installation date= " + entity.getInstallationDate());
                // Both strings go through Joda's ISO parser, which throws IllegalArgumentException
                // on malformed text. Nothing here catches it.
                DateTime remoteLaunch = DateTime.parse(app.getLaunchDateTime(), ISODateTimeFormat.dateTimeParser());
                DateTime localDate = DateTime.parse(entity.getInstallationDate(), ISODateTimeFormat.dateTimeParser());
                if (localDate.isBefore(remoteLaunch)) {
                    Log.i(TAG, "Installing a younger version...");
                    app.setUninstallPrevious(false);
                    appToInstall.add(app);
                } else {
                    Log.i(TAG, "Launch date and installation date are the same, skipping...");
                }
            } else {
                // This branch also runs when a record exists but the remote launch date is null.
                Log.i(TAG, "No record of the app, adding for installation...");
                app.setUninstallPrevious(false);
                appToInstall.add(app);
            }
        } else {
            Log.i(TAG, "There is no previous id, adding...");
            app.setUninstallPrevious(false);
            appToInstall.add(app);
        }
    }

    /**
     * Deletes the stored install records whose installation day is 365 or more calendar days
     * before today. Both times are cut to the start of their day, so the hour does not matter.
     * Example: installed 365 days ago at 23:00 and checked today at 01:00 counts as 365 days, so
     * the record is erased. The id list is created only on the first match, so the repository
     * delete runs only when something qualifies.
     */
    private void eraseRecordsMoreThanAYear() {
        final List<AppEntity> allRecords = Repository.getInstance().getAll();
        List<String> erase = null;
        for (AppEntity entity : allRecords) {
            Log.i(TAG, "Entity: " + entity.toString());
            DateTime lastDate = DateTime.parse(entity.getInstallationDate(), ISODateTimeFormat.dateTimeParser());
            DateTime now = DateTime.now();
            int diffInDays = Days.daysBetween(lastDate.withTimeAtStartOfDay(), now.withTimeAtStartOfDay()).getDays();
            Log.i(TAG, "Days has passed: " + diffInDays);
            if (diffInDays >= 365) {
                if (erase == null) {
                    erase = new ArrayList<>();
                }
                erase.add(entity.getId());
            }
        }
        if (erase != null) {
            Log.i(TAG, "Deleting ids from database...");
            Repository.getInstance().deleteAppEntityIds(erase);
        }
    }

    /**
     * Errors are ignored; nothing happens until the next scheduled run.
     */
    @Override
    public void onError(com.brimevia.services.newapiretrofit.models.Error error) {

    }
}
