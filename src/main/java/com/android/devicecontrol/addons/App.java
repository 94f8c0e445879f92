/*
 * Downloads, installs and uninstalls Android packages, clears their data, and reports each outcome
 * over a socket response and a repository failure report. A batch arrives through init's update
 * receiver in installOrUpdate, which runs one Completable per app on a single-thread scheduler;
 * each one stores its AppData in shared fields, then calls install, which blocks on this object's
 * monitor until a download callback wakes it. Install results reach processInstallationResult and
 * are collected in mapProcessedApps; once every app of a batch is counted, showResult2 stores
 * successful entities and sends a summary. Operations carrying a remote action id are answered one
 * by one through showResult instead.
 */
package com.android.devicecontrol.addons;

import android.content.Context;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.core.Constants;
import com.android.devicecontrol.database.AppEntity;
import com.android.devicecontrol.model.RemoteResponse;
import com.android.devicecontrol.receivers.AppUpdatesReceiver;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.server.socketio.ISocketIoImpl;
import com.android.devicecontrol.utils.Log;
import com.android.devicecontrol.utils.PackageManagerHelper;
import com.android.devicecontrol.utils.Utils;
import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;
import com.brimevia.services.SocketIoServices;
import com.brimevia.services.newapiretrofit.models.AppData;
import com.brimevia.services.newapiretrofit.models.BootstrapData;
import com.brimevia.services.newapiretrofit.models.ErrorFailure;

import io.reactivex.Completable;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableSource;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.functions.Consumer;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public class App extends Addon {

  /**
   * Error codes passed to sendInfoFailure, separating download-stage failures from install-stage
   * ones.
   */
  public static final int ERROR_DOWNLOADING = 0;
  public static final int ERROR_INSTALLING = 1;
  private static final String TAG = "AppAddon";
  /**
   * Download state shared between install's waiting thread and the download listener callbacks:
   * NONE before any download, DOWNLOADING while install waits, then COMPLETE or FAILED as set by
   * the callback.
   */
  private static final int DOWNLOAD_STATUS_NONE = -2;
  private static final int DOWNLOAD_STATUS_DOWNLOADING = -1;
  private static final int DOWNLOAD_STATUS_DOWNLOAD_COMPLETE = 0;
  private static final int DOWNLOAD_STATUS_DOWNLOAD_FAILED = 1;
  private int mDownloadStatus = DOWNLOAD_STATUS_NONE;
  private String packageName;
  private File filePath;
  private ThinDownloadManager mThinDownloadManager;
  private PackageManagerHelper mPackageManagerHelper;
  private PackageManagerHelper pmHelper;
  /**
   * Package name to final status for the current batch. Its size is compared with
   * appsToInstallCount to detect completion, so a package recorded twice counts only once.
   */
  private Map<String, Integer> mapProcessedApps;
  protected final CompositeDisposable mDisposables = new CompositeDisposable();
  private int appsToInstallCount = 0;
  /**
   * Null for batch installs from installOrUpdate; non-null when a remote action started the
   * operation, which switches reporting from the batch summary to the per-action answer in
   * showResult.
   */
  private String receivedRemoteActionId;
  /**
   * Prefix describing the current app, built by getAppData and put in front of every failure
   * message; empty when appData is null.
   */
  private String appAditionalInfo;
  private AppUpdatesReceiver mCheckAppUpdatesReceiver;
  private List<AppEntity> appEntities;
  private Handler mainHandler;
  /**
   * Invoked by showResult for results that carry no remote action id.
   */
  private Function0<Unit> sendDeviceStatusFunc;
  boolean showToasts;
  File downloadedFile;
  /**
   * Reset per batch in installOrUpdate and incremented for each remote-action result in
   * showResult.
   */
  int count;
  private AppData appData;
  private String filename;

  public App() {
    // Replaces the process-wide RxJava error handler, so errors that can no longer be delivered to
    // a terminated Completable are reported as a failure of the app in appData, or of the last
    // uninstalled packageName, instead of reaching the thread's uncaught-exception handler.
    // destroy resets it.
    RxJavaPlugins.setErrorHandler(new Consumer<Throwable>() {
      @Override
      public void accept(Throwable throwable) throws Exception {
        if (throwable instanceof UndeliverableException) {
          String errorMessage = ((UndeliverableException) throwable).getCause().getMessage();
          String infoAppFailure = appAditionalInfo + errorMessage;
          Log.e(TAG, "Reported error: " + infoAppFailure);
          // Recording the package as failed lets the batch count still reach appsToInstallCount.
          addToProcessedApps(appData != null ? appData.getPackageName() : packageName,
              PackageInstaller.STATUS_FAILURE);
          if (downloadedFile != null) {
            FileUtils.deleteQuietly(downloadedFile);
          }
          sendResponse(infoAppFailure, Constants.REMOTE_RESPONSE_CODE_ERROR, receivedRemoteActionId);
          sendInfoFailure(ERROR_INSTALLING, infoAppFailure);
        }
      }
    });
  }

  @Override public Addon init(Context context) {
    // The receiver hands each received AppData list to installOrUpdate; the result of register is
    // cast back to AppUpdatesReceiver and kept so destroy can unregister it.
    mCheckAppUpdatesReceiver = (AppUpdatesReceiver) new AppUpdatesReceiver(this, list -> {
      installOrUpdate(list);
      return Unit.INSTANCE;
    }).register();
    return this;
  }

  /**
   * Disposes pending installs, unregisters the receiver, cancels queued downloads and drops posted
   * toasts, then restores RxJava's default error handling. Must only be called after init, since
   * mCheckAppUpdatesReceiver is dereferenced without a null check.
   */
  @Override public void destroy() {
    mDisposables.clear();
    mCheckAppUpdatesReceiver.unregister();
    mCheckAppUpdatesReceiver = null;
    if (mThinDownloadManager != null) {
      mThinDownloadManager.cancelAll();
      mThinDownloadManager.release();
      mThinDownloadManager = null;
    }
    if (mainHandler != null) {
      // A null token removes every pending toast post from the handler.
      mainHandler.removeCallbacksAndMessages(null);
      mainHandler = null;
    }
    RxJavaPlugins.setErrorHandler(null);
    sendDeviceStatusFunc = null;
  }

  public void setSendDeviceStatusFunc(Function0<Unit> sendDeviceStatusFunc) {
    this.sendDeviceStatusFunc = sendDeviceStatusFunc;
  }

  /**
   * Reads the remote config of the offline bootstrap, returning quietly when the bootstrap or its
   * configs are null.
   */
  private void getShowToastsConfig() {
    BootstrapData configs =
        Repository.getInstance().loadOfflineBootstrap();
    if (configs != null && configs.getConfigs() != null) {
      configs.getConfigs().getRemote();
    }
  }

  /**
   * Copies id, package name and version code into an entity; updateEntities later stores only
   * entities whose id is non-empty.
   */
  private AppEntity buildAppEntity(AppData appData) {
    AppEntity appEntity = new AppEntity();
    if (appData.getId() != null) {
      appEntity.setId(appData.getId());
    } else {
      appEntity.setVersionCode(appData.getVersionCode());
    }
    appEntity.setId(appData.getId());
    appEntity.setPackageName(appData.getPackageName());
    appEntity.setVersionCode(appData.getVersionCode());
    return appEntity;
  }

  /**
   * Nothing runs while the sources are built; work starts only when the merged Completable is
   * subscribed at the end. Batch completion is detected in addToProcessedApps by counting recorded
   * packages, not through the Completable.
   */
  public void installOrUpdate(List<AppData> downloadApksList) {
    count = 0;
    getShowToastsConfig();
    // Removes APKs left in the external cache by earlier downloads before new ones are written
    // there.
    Utils.deleteDownloadedFiles(DeviceControl.getInstance().getExternalCacheDir());
    CompletableSource[] completableSources = new CompletableSource[downloadApksList.size()];
    appEntities = new ArrayList<>();
    // With an empty list the array is empty, and the merged Completable completes at once without
    // any install.
    appsToInstallCount = downloadApksList.size();
    Log.i(TAG, "Nr of Apps to install: " + appsToInstallCount);
    for (int i = 0; i < downloadApksList.size(); i++) {
      AppData appData = downloadApksList.get(i);
      appEntities.add(buildAppEntity(appData));
      // Work is deferred to subscription time, so the shared appData and appAditionalInfo are set
      // just before this app's install begins, on the scheduler thread.
      completableSources[i] = new CompletableSource() {
        @Override
        public void subscribe(CompletableObserver completableObserver) {
          // Each app's failures carry its own id and package.
          App.this.appData = appData;
          appAditionalInfo = getAppData();
          Log.i(TAG, " clear data: " + appData.isClearData() + " " + appData.getPackageName());
          // Uninstalling takes precedence: when uninstallPrevious is set, data is not cleared
          // separately. Install follows in every case.
          if (appData.isClearData() && !appData.isUninstallPrevious()) {
            clearData(appData.getPackageName());
          } else if (appData.isUninstallPrevious()) {
            uninstall(appData.getPackageName(), null);
          }
          install(appData.getApkPath(), appData.getPackageName(), appData.getFileSize(), null);
        }
      };
    }
    // mergeArrayDelayError subscribes to every source, and subscribeOn(Schedulers.single()) runs
    // that on one shared worker thread, so downloads proceed one at a time because install blocks
    // that thread while waiting. The disposable is kept so destroy can clear it.
    mDisposables.add(Completable.mergeArrayDelayError(completableSources)
        .observeOn(Schedulers.single())
        .subscribeOn(Schedulers.single())
        .subscribe());
  }

  /**
   * Wraps the message and an ERROR_ code in an ErrorFailure for the repository; showResult2 also
   * sends its batch summary through here, successes included.
   */
  public void sendInfoFailure(int errorCode, String errorMessage) {
    ErrorFailure errorFailure = new ErrorFailure();
    errorFailure.setErrorData(errorMessage);
    errorFailure.setErrorCode(errorCode);
    Repository.getInstance().sendInstallFailure(errorFailure);
  }

  /**
   * Answers the given remote action over the socket with the code and message; remoteActionId is
   * null for batch installs.
   */
  private void sendResponse(String errorMessage, int errorCode, String remoteActionId) {
    RemoteResponse rr = new RemoteResponse(errorCode, remoteActionId);
    //status message
    rr.setErrorMessage(errorMessage);
    ISocketIoImpl.INSTANCE.sendResponse(rr);
  }

  /**
   * Single-app entry point: sets appData first so installFromLocalFile reads this app's clear-data
   * flag.
   */
  public void install(AppData appData) {
    this.appData = appData;
    install(appData.getApkPath(), appData.getPackageName(), appData.getFileSize(), null);
  }

  /**
   * Builds the prefix "id package versionCode versionName", then a newline and "Error: ", so
   * callers append the reason directly; returns an empty string when appData is null.
   */
  private String getAppData() {
    StringBuilder stringBuilder = new StringBuilder("");
    if (appData != null) {
      stringBuilder.append(appData.getId())
          .append(" ")
          .append(appData.getPackageName())
          .append(" ")
          .append(appData.getVersionCode())
          .append(" ")
          .append(appData.getVersionName())
          .append(" ").append("\n").append("Error: ");
    } else {
      Log.i(TAG, "App data is null");
      return "";
    }
    return stringBuilder.toString();
  }

  /**
   * Dispatches on the url: a leading "/" is a local APK path, http or https is downloaded into the
   * external cache, anything else fails. Every failure path records the package through
   * addToProcessedApps so a batch still completes. Blocks the calling thread until the download
   * ends, so it must not run on the main thread.
   */
  public void install(String url, String pkgName, int fileSize, String remoteActionId) {
    receivedRemoteActionId = remoteActionId;
    if (TextUtils.isEmpty(url)) {
      String infoAppFailure = appAditionalInfo + "Download url empty, aborting installation.";
      Log.i(TAG, "[install] Download URL empty, aborting...");
      // 500 here and 400 below are not PackageInstaller codes, so getFailureReason turns them into
      // "error 500" or "error 400" in the batch summary.
      addToProcessedApps(pkgName, 500);
      sendResponse(infoAppFailure, Constants.REMOTE_RESPONSE_CODE_ERROR2, remoteActionId);
      sendInfoFailure(ERROR_DOWNLOADING, infoAppFailure);
      return;
    }
    if (url.startsWith("/")) {
      installFromLocalFile(new File(url), pkgName);
    } else {
      if (url.startsWith("http://") || url.startsWith("https://")) {
        try {
          // A fileSize of -1 means the size is unknown and the space check is skipped; a
          // RemoteException from the check is only printed and the download goes ahead.
          if (fileSize != -1 && !Utils.checkSpaceForFile(
              DeviceControl.getInstance().getExternalCacheDir(), fileSize)) {
            addToProcessedApps(pkgName, 500);
            String errorMessage = appAditionalInfo + " Not enough space for download.";
            Log.i(TAG, "[install]: " + errorMessage);
            sendResponse(errorMessage, Constants.REMOTE_RESPONSE_CODE_ERROR2, remoteActionId);
            sendInfoFailure(ERROR_DOWNLOADING, errorMessage);
            return;
          }
        } catch (RemoteException e) {
          e.printStackTrace();
        }
        Log.i(TAG, "[install] Downloading application from " + url);
        int minValue = 1;
        int maxValue = 1024;
        // nextInt excludes its upper bound, so the cache file is named 1.apk to 1023.apk.
        int randomNumber = ThreadLocalRandom.current().nextInt(minValue, maxValue);
        File file = new File(DeviceControl.getInstance().getExternalCacheDir(),
            String.valueOf(randomNumber) + ".apk");
        Log.i(TAG, "Download destination: " + file.getAbsolutePath());

        Uri destinationUri = Uri.parse(file.getAbsolutePath());
        
        // The request carries a uid header holding the device MAC from SocketIoServices and uses
        // DefaultRetryPolicy(10000, 5, 1.0f): a 10000 ms timeout, up to 5 retries and a backoff
        // multiplier of 1.0.
        DownloadRequest downloadRequest = new DownloadRequest(Uri.parse(url)).addCustomHeader(
            "uid", SocketIoServices.getInstance(DeviceControl.getInstance())
                .getMacAddress())
            .setRetryPolicy(new DefaultRetryPolicy(10000, 5, 1.0f))
            .setDestinationURI(destinationUri)
            .setStatusListener(
                new DownloadStatusListenerV1() {
                  @Override
                  public void onDownloadComplete(DownloadRequest downloadRequest) {
                    // Each callback sets the final status, then notifies under the same monitor
                    // install waits on, which wakes the loop below.
                    mDownloadStatus = DOWNLOAD_STATUS_DOWNLOAD_COMPLETE;
                    synchronized (App.this) {
                      App.this.notify();
                    }
                    Log.i(TAG, "[install] Download completed");
                  }

                  @Override
                  public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode,
                      String errorMessage) {
                    mDownloadStatus = DOWNLOAD_STATUS_DOWNLOAD_FAILED;
                    synchronized (App.this) {
                      App.this.notify();
                    }
                    Log.i(TAG, "[install] Download failed error code: " + errorCode + " " + errorMessage);
                  }

                  @Override
                  public void onProgress(DownloadRequest downloadRequest, long totalBytes,
                      long downloadedBytes, int progress) {
                  }
                }
            );
        // mark as downloading before queueing, so a quick callback is not overwritten
        mDownloadStatus = DOWNLOAD_STATUS_DOWNLOADING;
        // Add the download request to the download manager
        getThinDownloadManager().add(downloadRequest);
        // wait for the download to complete (or fail)
        synchronized (App.this) {
          // The loop guards against spurious wakeups. An interrupt restores the flag and stops
          // waiting with the status still DOWNLOADING, in which case neither outcome branch below
          // runs.
          while (mDownloadStatus == DOWNLOAD_STATUS_DOWNLOADING) {
            try {
              App.this.wait();
            } catch (InterruptedException e) {
              Thread.currentThread().interrupt();
              break;
            }
          }
        }
        // if completed, open the downloaded file
        if (mDownloadStatus == DOWNLOAD_STATUS_DOWNLOAD_COMPLETE) {
          Log.i(TAG, "[install] APK downloaded, installing...");
          installFromLocalFile(file, pkgName);
        } else {
          if (mDownloadStatus == DOWNLOAD_STATUS_DOWNLOAD_FAILED) {
            showToastInfo("It wasn't possible to install the application.");
            // Download failures are recorded as 400 and answered with REMOTE_RESPONSE_CODE_ERROR,
            // unlike the 500 and REMOTE_RESPONSE_CODE_ERROR2 used for bad input above.
            addToProcessedApps(pkgName, 400);
            sendResponse(appAditionalInfo + ": Download failed.", Constants.REMOTE_RESPONSE_CODE_ERROR, remoteActionId);
            sendInfoFailure(ERROR_DOWNLOADING, appAditionalInfo + ": Download failed.");
          }
        }
      } else {
        Log.d(TAG, "[install] URL " + url + " is not valid");
        addToProcessedApps(pkgName, 500);
        String infoAppFailure = appAditionalInfo + "URL" + url + " is not valid";
        sendResponse(infoAppFailure, Constants.REMOTE_RESPONSE_CODE_ERROR2, remoteActionId);
        sendInfoFailure(ERROR_DOWNLOADING, infoAppFailure);
      }
    }
  }

  /**
   * Helper method to install an application from a local file
   */
  private void installFromLocalFile(File file, String pkgName) {
    // filePath is kept so showResult can delete the APK once the install result arrives.
    if (file.exists() && file.canRead()) {
      Log.d(TAG, "[installFromLocalFile] Installing application from " + file.getAbsolutePath());
      filePath = file;
      // start the installation from local file
      PackageManagerHelper pmh = getPackageManagerHelper();
      try {
        // The clear-data flag comes from the current appData and is false when there is none.
        boolean clearAfterInstall = appData != null ? appData.isClearData() : false;
        pmh.installPackage(file.getAbsolutePath(), pkgName, clearAfterInstall,
            receivedRemoteActionId != null);
      } catch (IOException e) {
        e.printStackTrace();
        // On IOException the APK is deleted and the package is marked failed so the batch count
        // still completes.
        FileUtils.deleteQuietly(file);
        addToProcessedApps(pkgName, PackageInstaller.STATUS_FAILURE);
        sendInfoFailure(ERROR_INSTALLING, appAditionalInfo + e.getMessage());
      }
    } else {
      Log.i(TAG, "[installFromLocalFile] File " + file.getAbsolutePath()
          + " does not exist or is not readable");
      addToProcessedApps(pkgName, PackageInstaller.STATUS_FAILURE);
      sendInfoFailure(ERROR_INSTALLING,
          appAditionalInfo + "File" + file.getAbsolutePath() + " does not exist or is not readable");
    }
  }

  /**
   * Creates the main-thread Handler lazily and posts the toast to it, since a toast must be shown
   * from a Looper thread; destroy drops posts still pending.
   */
  private void showToastInfo(final String infoTxt) {
    if (mainHandler == null) {
      mainHandler = new Handler(Looper.getMainLooper());
    }
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        Toast toast = Toast.makeText(DeviceControl.getInstance(), infoTxt, Toast.LENGTH_SHORT);
        toast.show();
      }
    });
  }

  /**
   * Uninstalls the application with the specified {@code packageName}
   */
  public void uninstall(String packageName, String remoteActionId) {
    // An empty name is rejected only for remote actions; without an action id the helper still
    // receives it. packageName is kept so the RxJava error handler can name the package when
    // appData is null.
    receivedRemoteActionId = remoteActionId;
    getShowToastsConfig();
    if (TextUtils.isEmpty(packageName) && remoteActionId != null) {
      Log.d(TAG, "[uninstall] Invalid package name");
      sendResponse("Invalid package name", Constants.REMOTE_RESPONSE_CODE_ERROR, remoteActionId);
    } else {
      PackageManagerHelper pmh = getPackageManagerHelper();
      this.packageName = packageName;
      pmh.deletePackage(packageName, remoteActionId != null);
    }
  }

  /**
   * Empty names are ignored and never count toward completion. Example with appsToInstallCount 2:
   * the first call leaves the map at size 1, the second brings it to 2 and triggers showResult2,
   * which then clears the map for the next batch.
   */
  private void addToProcessedApps(String packageName, int status) {
    if (!TextUtils.isEmpty(packageName)) {
      if (mapProcessedApps == null) {
        mapProcessedApps = new HashMap<>();
      }
      Log.i(TAG, "Adding package: " + packageName);
      mapProcessedApps.put(packageName, status);
      // A batch is reported once each of its apps is installed or has failed, before or on
      // installing.
      if (receivedRemoteActionId == null) {
        Log.i(TAG,
            "status= " + status + " nr of apps to install: " + appsToInstallCount + " processed: " + mapProcessedApps.size());
        if (appsToInstallCount == mapProcessedApps.size()) {
          Log.i(TAG, "appsToInstallCount= " + appsToInstallCount + " size processed: " + mapProcessedApps.size());
          showResult2();
        }
      }
    }
  }

  /**
   * Only install results are counted, and action must be non-null since equals is called on it.
   * For a remote action the result is also answered at once through showResult.
   */
  public void processInstallationResult(String action, int status, String packageName) {
    if (action.equals("SESSION_API_PACKAGE_INSTALLED")) {
      addToProcessedApps(packageName, status);
      if (receivedRemoteActionId != null) {
        showResult(action, status);
      }
    }
  }

  /**
   * An empty string means success, which showResult2 tests for. Codes without a named reason
   * become "error " plus the number: 500 gives "error 500", and STATUS_PENDING_USER_ACTION gives
   * "error -1".
   */
  private String getFailureReason(int status) {
    String failureReason = "";
    if (status == PackageInstaller.STATUS_FAILURE) {
      failureReason = "failure";
    } else if (status == PackageInstaller.STATUS_FAILURE_BLOCKED) {
      failureReason = "blocked";
    } else if (status == PackageInstaller.STATUS_FAILURE_CONFLICT) {
      failureReason = "conflict";
    } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
      failureReason = "aborted";
    } else if (status == PackageInstaller.STATUS_FAILURE_INCOMPATIBLE) {
      failureReason = "incompatible";
    } else if (status == PackageInstaller.STATUS_FAILURE_INVALID) {
      failureReason = "invalid";
    } else if (status == PackageInstaller.STATUS_FAILURE_STORAGE) {
      failureReason = "storage failed";
    } else if (status != PackageInstaller.STATUS_SUCCESS) {
      failureReason = "error " + status;
    }
    return failureReason;
  }

  /**
   * Splits the batch into successes, whose entities are stored, and failures with reasons. Example
   * with packages a succeeded and b blocked: "Success: a,  Failed: b reason: blocked, ". The
   * summary goes out through sendInfoFailure even when every app succeeded.
   */
  private void showResult2() {
    StringBuilder sbSuccess = new StringBuilder();
    StringBuilder sbFailed = new StringBuilder();
    for (Map.Entry<String, Integer> entry : mapProcessedApps.entrySet()) {
      String failureReason = getFailureReason(entry.getValue());
      if (TextUtils.isEmpty(failureReason)) {
        sbSuccess.append(entry.getKey()).append(", ");
        updateEntities(entry.getKey());
      } else {
        sbFailed.append(entry.getKey()).append(" reason: ").append(failureReason).append(", ");
      }
    }
    // Must follow the loop, since updateEntities reads appEntities; dropping it afterwards keeps a
    // later result from storing the same entities again.
    if (appEntities != null) {
      appEntities.clear();
      appEntities = null;
    }
    if (sbSuccess.length() > 0) {
      sbSuccess.insert(0, "Success: ");
    }

    if (sbFailed.length() > 0) {
      sbFailed.insert(0, " Failed: ");
    }
    sbSuccess.append(sbFailed.toString());
    String toastMessage = sbSuccess.toString();
    Log.i(TAG, toastMessage);
    if (showToasts) {
      showToastInfo(toastMessage);
    }
    if (mapProcessedApps != null) {
      mapProcessedApps.clear();
    }
    // Cached APKs are removed only after every app of the batch has been accounted for.
    Utils.deleteDownloadedFiles(DeviceControl.getInstance().getExternalCacheDir());
    sendInfoFailure(ERROR_INSTALLING, appAditionalInfo + " " + toastMessage);
  }

  /**
   * Every entity with this package name is checked; those with an empty id are not stored, the
   * rest are inserted stamped with the current ISO-8601 time.
   */
  private void updateEntities(String packageName) {
    Log.i(TAG, "Insert entity in db: " + packageName);
    if (appEntities != null) {
      for (AppEntity appEntity : appEntities) {
        if (appEntity.getPackageName().equals(packageName)) {
          if (!TextUtils.isEmpty(appEntity.getId())) {
            appEntity.setInstallationDate(DateTime.now().toString(ISODateTimeFormat.dateTime()));
            Repository.getInstance().insert(appEntity);
          }
        }
      }
    }
  }

  /**
   * Maps status to success or a reason as getFailureReason does, but codes not listed and
   * STATUS_PENDING_USER_ACTION leave the reason empty and count as failure. With a remote action
   * id it builds an install or uninstall message, then answers with sendResponseWithImage on
   * success or an error response otherwise; without one it only invokes sendDeviceStatusFunc.
   */
  public void showResult(String action, int status) {
    String message = "";
    boolean success = false;
    String failureReason = "";
    switch (status) {
      case PackageInstaller.STATUS_FAILURE:
        failureReason = "failure";
        break;
      case PackageInstaller.STATUS_FAILURE_BLOCKED:
        failureReason = "blocked";
        break;
      case PackageInstaller.STATUS_FAILURE_CONFLICT:
        failureReason = "conflict";
        break;
      case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
        failureReason = "incompatible";
        break;
      case PackageInstaller.STATUS_FAILURE_INVALID:
        failureReason = "invalid";
        break;
      case PackageInstaller.STATUS_FAILURE_STORAGE:
        failureReason = "storage failed";
        break;
      case PackageInstaller.STATUS_FAILURE_ABORTED:
        failureReason = "aborted";
        break;
      case PackageInstaller.STATUS_PENDING_USER_ACTION:
        break;
      case PackageInstaller.STATUS_SUCCESS:
        success = true;
        break;
    }
    if (receivedRemoteActionId != null) {
      count++;
      if (action.equals("SESSION_API_PACKAGE_INSTALLED")) {
        if (success) {
          message = "Application  successfully installed.";
        } else {
          sendInfoFailure(ERROR_INSTALLING, "Cannot install application installation status: " + failureReason);
          message = "Cannot install application";
        }
        // Only install results record the update time and delete the installed APK.
        setUpdateTime(Calendar.getInstance().getTime());
        if (filePath != null) {
          FileUtils.deleteQuietly(filePath);
        }
      } else if (action.equals("SESSION_API_PACKAGE_UNINSTALLED")) {
        if (success) {
          message = "Application  successfully uninstalled.";
        } else {
          message = "Cannot uninstall application ";
        }
      }
      if (showToasts) {
        showToastInfo(message);
      }
      if (success) {
        ISocketIoImpl.INSTANCE.sendResponseWithImage(receivedRemoteActionId);
      } else {
        sendResponse(message, Constants.REMOTE_RESPONSE_CODE_ERROR, receivedRemoteActionId);
      }
    } else {
      if (sendDeviceStatusFunc != null) {
        sendDeviceStatusFunc.invoke();
      }
    }
  }

  /**
   * Runs "pm clear" on the package in a separate process and waits for it, returning its exit
   * code, or -1 when it cannot be started or the wait is interrupted; the process is destroyed
   * either way.
   */
  private int clearData(String packageName) {
    String command = "pm clear " + packageName;
    Log.i(TAG, "[executeAdbCommand] Executing " + command);
    try {
      Process process = Runtime.getRuntime().exec(command);
      try {
        return process.waitFor();
      } finally {
        process.destroy();
      }
    } catch (IOException | InterruptedException e) {
      e.printStackTrace();
    }
    return -1;
  }

  /**
   * Created lazily under the lock; destroy releases and nulls it, so a later install builds a
   * fresh manager.
   */
  private synchronized ThinDownloadManager getThinDownloadManager() {
    if (mThinDownloadManager == null) {
      mThinDownloadManager = new ThinDownloadManager();
    }
    return mThinDownloadManager;
  }

  /**
   * Created lazily under the lock and shared by installs and uninstalls.
   */
  private synchronized PackageManagerHelper getPackageManagerHelper() {
    if (mPackageManagerHelper == null) {
      mPackageManagerHelper = new PackageManagerHelper();
    }
    return mPackageManagerHelper;
  }

  /**
   * Formats the date with Utils.DATE_FORMAT in the default locale and stores the string through
   * Utils.setLastUpdateTime; being static, it needs no App instance.
   */
  public static void setUpdateTime(Date date) {
    SimpleDateFormat stringDate = new SimpleDateFormat(Utils.DATE_FORMAT, Locale.getDefault());
    String dateWithoutTime = stringDate.format(date);
    android.util.Log.i(TAG, "Setting last time update verification: " + dateWithoutTime);
    Utils.setLastUpdateTime(dateWithoutTime);
  }
}
