package com.android.devicecontrol.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.work.Data;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.R;
import com.android.devicecontrol.remoteassistance.model.command.DeviceLockReason;
import com.android.devicecontrol.repository.IRepositoryResponse;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.utils.StatusUtils;
import com.android.devicecontrol.utils.Utils;
import com.android.devicecontrol.works.AppsConfigsWork;
import com.android.devicecontrol.works.AppsUpdateWork;
import com.android.devicecontrol.works.BulkActionWork;
import com.android.devicecontrol.works.CheckLockStatusWork;
import com.android.devicecontrol.works.DeviceControlUpdateWork;
import com.android.devicecontrol.works.GetPermissionsWork;
import com.android.devicecontrol.works.GetStatusInfoWork;
import com.android.devicecontrol.works.HelpSyncWork;
import com.android.devicecontrol.works.LockDeviceWork;
import com.android.devicecontrol.works.MaintenanceWork;
import com.android.devicecontrol.works.RegisterPushServicesWork;
import com.android.devicecontrol.works.SelfUpdateWork;
import com.android.devicecontrol.works.StoreChannelsWork;
import com.android.devicecontrol.works.WorkUtils;
import com.brimevia.services.newapiretrofit.models.AppsConfig;
import com.brimevia.services.newapiretrofit.models.BootstrapData;
import com.brimevia.services.newapiretrofit.models.ConfigDataNew;
import com.brimevia.services.newapiretrofit.models.Device;
import com.brimevia.services.newapiretrofit.models.Disconnect;
import com.brimevia.services.newapiretrofit.models.Lock;
import com.brimevia.services.newapiretrofit.models.MaintenanceData;
import com.brimevia.services.newapiretrofit.models.PushNew;
import com.brimevia.services.newapiretrofit.models.SpeedTest;
import com.brimevia.services.newapiretrofit.models.UiData;
import com.brimevia.services.utils.Log;
import com.brimevia.services.utils.PreferenceUtils;

import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

/**
 * The core service of the App that handles most of the required configurations
 * in order to get started, such as:
 * - status configurations
 * - device stickiness (lock enforcement)
 * - Apps management
 * - Maintenance
 */
public class HelpOperationsService extends Service implements IRepositoryResponse {
  private static String TAG = "HOService";
  private boolean hasConfigChanges;
  private boolean scheduleRequests = false;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Every start triggers a new bootstrap; the result comes back through onSuccess or onError,
   * because this service is passed as the IRepositoryResponse.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Repository.getInstance().bootStrap(Schedulers.single(), this);
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * The order matters: the cached bootstrap is read before anything is stored, and
   * hasConfigChanges must be final before the storing step near the end.
   */
  @Override
  public void onSuccess(Object response) {
    BootstrapData bootstrapData = (BootstrapData) response;
    ConfigDataNew configDataNew = bootstrapData.getConfigs();
    Device device = bootstrapData.getDevice();
    Log.i(TAG, "Success, changing to configurations: " + configDataNew.toString());

    boolean isReachable = Utils.isNetworkAvailableAndConnected();

    Log.i(TAG, "Network condition: " + isReachable);
    // The cached bootstrap is the baseline for the apps and status comparisons below. It is
    // replaced only when hasConfigChanges ends up true.
    BootstrapData oldBootStrap = Repository.getInstance().loadOfflineBootstrap();
    // Reset on every response so that an earlier run cannot force storing this one.
    hasConfigChanges = false;
    // When PREF_SCHEDULE_CONFIGS is true, every has*Changes check returns true and all works are
    // rescheduled. The flag is cleared only after a run that stores configs.
    scheduleRequests = PreferenceUtils.getBoolean(DeviceControl.getInstance(),
        "PREF_SCHEDULE_CONFIGS");

    /**
     * If there is no connection, check lock conditions to protect the device from being used
     * for an extended time (grace period usage) and check again later.
     */
    if (!isReachable) {
      Log.i(TAG, "Checking lock conditions...");
      // update_via_api is false here, so any lock scheduled on this path is not tied to the API.
      checkLockConditions(configDataNew.getLock(), configDataNew.getDisconnect(), isReachable);

      // Enqueue new work to check connection and lock conditions in the future
      WorkUtils.enqueueDelayedRequestWithoutNetwork("HelpSyncWork", HelpSyncWork.class, 15,
          TimeUnit.MINUTES);
      stopSelf();
      return;
    }

    /**
     * Run separate works to get the permissions and to manage the device control version.
     */
    WorkUtils.enqueueRequest(GetPermissionsWork.TAG, GetPermissionsWork.class);
    android.util.Log.i(TAG, "Device control versions request...");
    DeviceControlUpdateWork.enqueueRequest(0);

    android.util.Log.i(TAG, "Updating push notifications configs...");
    checkPushNotificationsConfigs(configDataNew.getPush(), device.getNotificationId());

    checkAppsConfigs(configDataNew.getApps(), configDataNew.getMaintenance(),
        oldBootStrap.getConfigs().getApps());

    /*
     * Check status configurations, if status interval has changed, it means that
     * bootstrap needs to be cached and updated.
     */
    if (configDataNew.getStatus() != null
        && oldBootStrap.getConfigs().getStatus() != null
        && hasStatusConfigsChanges(configDataNew.getStatus().getInterval(),
        oldBootStrap.getConfigs().getStatus().getInterval())) {
      // Both the new and the cached status must be non-null, or nothing is rescheduled. Example:
      // an interval of 30 against a cached 30 is skipped, and 30 against 60 reschedules, unless
      // scheduleRequests forces it.
      android.util.Log.i(TAG, "Changing status configs...");
      checkStatusConfigs(configDataNew.getStatus().getInterval(), configDataNew.getSpeedTest());
      hasConfigChanges = true;
    } else {
      android.util.Log.i(TAG, "No changes in status configs, skipping scheduling...");
    }

    /**
     * Check for any locking conditions and schedule periodic check as well.
     */
    android.util.Log.i(TAG, "Checking lock conditions...");
    // This runs after checkAppsConfigs and the status step, so a lock decision never changes
    // hasConfigChanges.
    checkLockConditions(configDataNew.getLock(), configDataNew.getDisconnect(), isReachable);

    StatusUtils.loadInfoStatus(configDataNew.getSpeedTest(), "ACTION_POOLING");

    checkChannelsConfigs(bootstrapData.getUi());
    // Only status or apps changes cause the bootstrap to be stored. Lock, push or UI changes alone
    // leave the cached copy as it was.
    if (hasConfigChanges) {
      android.util.Log.i(TAG,
          "Configs where changed or device has booted, storing offline...");
      Utils.storeOfflineConfigs(bootstrapData);
      PreferenceUtils.saveBoolean(DeviceControl.getInstance(), "PREF_SCHEDULE_CONFIGS",
          false);
    }

    android.util.Log.i(TAG, "Check opening configurations");
    Utils.checkOpeningSocketConfigs(bootstrapData);

    // Schedule the next sync and the periodic bulk actions
    android.util.Log.i(TAG, "Checking again in next 1 day");
    // This uses the same unique name as the 15-minute retry and the error-path postponement.
    WorkUtils.enqueueDelayedRequestWithoutNetwork("HelpSyncWork", HelpSyncWork.class, 1,
        TimeUnit.DAYS);
    WorkUtils.enqueuePeriodicRequest("BulkActionWork", BulkActionWork.class, 1, TimeUnit.MINUTES);
    stopSelf();
  }

  /**
   * Checks for changes in push notifications configurations
   *
   * @param pushNew   The new push notifications settings
   * @param oldPushNew The old cached push notifications settings
   * @return true if requests must be scheduled or the settings changed
   */
  private boolean hasPushNotificationChanges(PushNew pushNew, PushNew oldPushNew) {
    // If either side is null, this returns false unless scheduleRequests is set.
    return scheduleRequests || (pushNew != null && oldPushNew != null
        && (pushNew.isEnabled() != oldPushNew.isEnabled()
        || !pushNew.getPlatform().equals(oldPushNew.getPlatform())));
  }

  /**
   * Checks for changes in status configurations
   *
   * @param interval    The new status interval value
   * @param oldInterval The old cached status interval
   * @return true if requests must be scheduled or the interval changed
   */
  private boolean hasStatusConfigsChanges(int interval, int oldInterval) {
    return scheduleRequests || (interval != oldInterval);
  }

  /**
   * Checks for changes in apps configurations
   *
   * @param appsConfig    The new apps settings
   * @param oldAppsConfig The old cached apps settings
   * @return true if requests must be scheduled or the settings changed
   */
  private boolean hasAppsConfigsChanges(AppsConfig appsConfig, AppsConfig oldAppsConfig) {
    // Both configs must be non-null to compare. Any difference in the enabled flag or the interval
    // counts as a change.
    return scheduleRequests || (appsConfig != null && oldAppsConfig != null
        && (appsConfig.getEnabled() != oldAppsConfig.getEnabled()
        || appsConfig.getInterval() != oldAppsConfig.getInterval()));
  }

  @Override
  public void onError(com.brimevia.services.newapiretrofit.models.Error error) {
    // A failed bootstrap changes no works except the next sync. Existing schedules stay as they
    // are.
    postponeBootstrap();
    stopSelf();
  }

  private void postponeBootstrap() {
    BootstrapData savedBootstrapData  = (BootstrapData) PreferenceUtils.getFromPreferences(
        DeviceControl.getInstance(),
        "PREF_BOOTSTRAP", BootstrapData.class);
    // 24 hours when a cached bootstrap exists. If none is cached, the retry comes sooner, after 4
    // hours.
    int interval = 24;
    if (savedBootstrapData == null) {
      interval = 4;
      android.util.Log.i(TAG, "Bootstrap not cached");
    }

    android.util.Log.i(TAG, "Next bootstrap check in " + interval + " hours");
    WorkUtils.enqueueDelayedRequestWithoutNetwork("HelpSyncWork", HelpSyncWork.class, interval,
        TimeUnit.HOURS);
  }

  /**
   * The highest priority reasons go first.
   *
   * @param lock
   * @return The lock reason value.
   */
  private int getLockReason(Lock lock) {
    // DEFAULT means no lock. Each reason needs both the server flag and the matching device state.
    // The first match wins, in the order developer mode, USB debug, bootloader, root.
    int reason = DeviceLockReason.DEFAULT.getValue();
    boolean isDeveloperMode = Utils.isDeveloperModeEnabled();
    boolean isUsbDebug = Utils.isUsbDebugEnabled();
    boolean isBootloaderLocked = Utils.isBootloaderLocked();
    boolean isRooted = Utils.isDeviceRooted();

    Log.i(TAG,
        "Device conditions: isDeveloperModeEnabled= " + isDeveloperMode + " "
            + "isUsbDebugEnabled= "
            + isUsbDebug + " isBootloaderUnlocked= " + isBootloaderLocked + " isDeviceRooted="
            + isRooted);

    if (lock.isDeveloperMode() && Utils.isDeveloperModeEnabled()) {
      reason = DeviceLockReason.DEVELOPER_MODE_ENABLED.getValue();
    } else if (lock.isUsbDebug() && Utils.isUsbDebugEnabled()) {
      reason = DeviceLockReason.USB_DEBUG_ENABLED.getValue();
    } else if (lock.isBootloaderUnlocked() && !Utils.isBootloaderLocked()) {
      reason = DeviceLockReason.BOOTLOADER_UNLOCKED.getValue();
    } else if (lock.isRoot() && Utils.isDeviceRooted()) {
      reason = DeviceLockReason.ROOTED.getValue();
    }
    return reason;
  }

  /**
   * Check for any locking conditions and schedule the lock or a periodic lock check.
   * When the server can not be reached and the disconnect lock is enabled, the lock is
   * scheduled after the grace period.
   */
  private void checkLockConditions(Lock lock, Disconnect disconnectLock, boolean isReachable) {
    if (lock != null) {
      int reason = getLockReason(lock);
      // If the device is reachable, no reason matches and the interval is 0 or less, nothing is
      // scheduled or cancelled here.
      if (reason != DeviceLockReason.DEFAULT.getValue()) {
        // LockDeviceWork runs after lock.getInterval() minutes. update_via_api records whether the
        // server was reachable when the lock was decided.
        Data data = new Data.Builder().putBoolean("update_via_api", isReachable)
            .putInt("lock_reason", reason).build();
        Log.i(TAG, "Some of the lock flags is enabled, locking...interval: "
            + lock.getInterval());
        WorkUtils.enqueueDelayedRequestWithDataWithoutNetwork("LockDeviceWork", data,
            lock.getInterval(), TimeUnit.MINUTES, LockDeviceWork.class);
      } else if (isReachable && lock.getInterval() > 0) {
        // No lock reason is active, so any pending lock is cancelled and only the periodic status
        // check remains.
        Log.i(TAG, "Lock periodic verification enabled every: "
            + lock.getInterval() + " minutes");
        WorkUtils.cancelRequest("LockDeviceWork");
        WorkUtils.enqueuePeriodicRequest("CheckLockStatusWork", CheckLockStatusWork.class,
            lock.getInterval(), TimeUnit.MINUTES);
      } else if (!isReachable) {
        if (disconnectLock != null && disconnectLock.getLock()) {
          int gracePeriod = disconnectLock.getGraceperiod();
          // The grace period, in days, is both the enqueue delay and the work's DELAY_PERIOD.
          Data data = new Data.Builder()
              .putInt("lock_reason", DeviceLockReason.GRACE_PERIOD.getValue())
              .putInt("DELAY_PERIOD", gracePeriod).build();
          Log.i(TAG, "Schedule lock device after grace period...");
          WorkUtils.enqueueDelayedRequestWithDataWithoutNetwork("LockDeviceWork", data,
              gracePeriod, TimeUnit.DAYS, LockDeviceWork.class);
        } else {
          // The device is offline and the disconnect lock is off or missing, so any pending lock
          // is dropped.
          WorkUtils.cancelRequest("LockDeviceWork");
        }
      }
    } else {
      // A missing lock config turns off both the periodic check and any pending lock.
      Log.i(TAG, "No lock periodic verification, cancelling...");
      WorkUtils.cancelRequest("CheckLockStatusWork");
      WorkUtils.cancelRequest("LockDeviceWork");
    }
  }

  /**
   * Apps management
   *
   * @param appsConfig The apps configuration settings.
   * @param maintenance The maintenance settings.
   * @param oldAppsConfig The old cached apps configuration settings.
   */
  private void checkAppsConfigs(AppsConfig appsConfig, MaintenanceData maintenance,
      AppsConfig oldAppsConfig) {
    // The interval is in hours. An interval of 0 or less is treated the same as apps disabled.
    if (appsConfig != null && appsConfig.getEnabled() && appsConfig.getInterval() > 0) {
      int interval = appsConfig.getInterval();
      Log.i(TAG, "Apps enabled, interval = " + interval + " enqueuing periodic requests...");

      /**
       * Periodic updates for Device Control and for all the whitelisted applications.
       */
      if (hasAppsConfigsChanges(appsConfig, oldAppsConfig)) {
        // The periodic works are re-enqueued only on a change or a forced reschedule. The
        // maintenance or update step below runs on every bootstrap.
        hasConfigChanges = true;
        WorkUtils.enqueuePeriodicRequest("SelfUpdateWork", SelfUpdateWork.class, interval,
            TimeUnit.HOURS);
        WorkUtils.enqueuePeriodicRequest("AppsConfigsWork", AppsConfigsWork.class, interval,
            TimeUnit.HOURS);
      }

      Log.i(TAG, "Checking maintenance configurations...");
      // App updates are limited to the maintenance window only when maintenance is enabled and
      // includes apps. Otherwise MWork is cancelled and updates run on the plain interval.
      if (maintenance != null && maintenance.isEnabled() && maintenance.isIncludeApps()) {
        Log.i(TAG, "Enable maintenance: " + maintenance.toString());
        Data dataW = new Data.Builder()
            .putString("EXTRA_M_START", maintenance.getStartTime())
            .putString("EXTRA_M_END", maintenance.getEndTime())
            .putInt("EXTRA_INTERVAL", interval)
            .putBoolean("EXTRA_IS_UPDATE_ONLY", appsConfig.isUpdateOnly())
            .build();
        WorkUtils.enqueueRequestWithDataWithoutNetwork("MWork", dataW,
            MaintenanceWork.class);
      } else {
        Log.i(TAG, "App install & updates enabled, scheduling periodic verifications...");
        WorkUtils.cancelRequest("MWork");
        AppsUpdateWork.enqueueRequest(interval, appsConfig.isUpdateOnly(), null, null);
      }
    } else {
      Log.i(TAG, "App install & updates disabled, canceling periodic verifications...");
      WorkUtils.cancelRequest("SelfUpdateWork");
      WorkUtils.cancelRequest("AppsConfigsWork");
      WorkUtils.cancelRequest(GetPermissionsWork.TAG);
      WorkUtils.cancelRequest("MWork");
      AppsUpdateWork.cancelRequest();
    }
  }

  private void checkChannelsConfigs(UiData uiData) {
    // Both the build-time resource flag and non-null UI data are required.
    if (DeviceControl.getInstance().getResources().getBoolean(R.bool.has_channels_api)
        && uiData != null) {
      Log.i(TAG, "Has channels api, configuring...");
      StoreChannelsWork.enqueueRequest("StoreChannelsWork", uiData.getHelpVideos(),
          uiData.isShowViaChannelsApi());
    }
  }

  /**
   * Push notification services schedule work. When push notifications are disabled, the socket
   * connection is kept open instead.
   *
   * @param pushNew The push notifications settings
   * @param notificationId The registered notification id of the device
   */
  private void checkPushNotificationsConfigs(PushNew pushNew, String notificationId) {
    // With push enabled, registration runs with no delay. With push disabled, PREF_KEEP_OPEN is
    // saved and a socket open command is sent instead.
    if (pushNew != null && pushNew.isEnabled()) {
      String platform = pushNew.getPlatform();
      Log.i(TAG, "Push notifications enabled, platform: " + platform);
      RegisterPushServicesWork.enqueueRequest(platform, notificationId, 0);
    } else {
      Repository.getInstance()
          .saveConnection(2, 0);
      Log.i(TAG, "Push notifications disabled, sending open socket command...");
      PreferenceUtils.saveBoolean(DeviceControl.getInstance(),
          "PREF_KEEP_OPEN", true);
      Utils.sendOpenSocketCommand(DeviceControl.getInstance(), false);
    }
  }

  /**
   * Schedules or cancels the periodic status sending.
   *
   * @param interval   The new status interval settings to be used for the rescheduled work.
   * @param speedTest
   */
  private void checkStatusConfigs(int interval, SpeedTest speedTest) {
    // The interval is in minutes. Zero or a negative value cancels periodic status sending.
    if (interval > 0) {
      Log.i(TAG, "Scheduling periodic status sending to " + interval + " minutes");
      // Speed test settings are handed over before enqueuing, so the scheduled work can use them.
      GetStatusInfoWork.addSpeedTestConfigs(speedTest);
      WorkUtils.enqueuePeriodicRequest("GetStatusInfoWork", GetStatusInfoWork.class,
          interval, TimeUnit.MINUTES);
    } else {
      Log.i(TAG,
          "Disabling status periodic sending. Status will be sent when there is a"
              + " change in backend.");
      WorkUtils.cancelRequest("GetStatusInfoWork");
    }
  }
}
