package com.android.devicecontrol.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.work.Data;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.remoteassistance.model.command.DeviceLockReason;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.utils.ConnectivityProvider;
import com.android.devicecontrol.utils.Log;
import com.android.devicecontrol.utils.Preferences;
import com.android.devicecontrol.works.LockDeviceWork;
import com.android.devicecontrol.works.WorkUtils;
import com.brimevia.services.newapiretrofit.models.BootstrapData;
import com.brimevia.services.newapiretrofit.models.Disconnect;

import java.util.concurrent.TimeUnit;

/**
 * Background service that monitors for connectivity updates and performs actions
 * based on network e.g. re-running the lock work when the server is reachable again, or
 * scheduling the grace period lock when the device is offline.
 */
public class MonitorConnectivityService extends Service {
  private static String TAG = "MCService";
  private ConnectivityProvider connectivityProvider;
  /**
   * Static, so one grace-period schedule is shared by every instance in the process. It is set
   * once a lock is scheduled and cleared when the server is reachable again.
   */
  private static boolean isActive;

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    connectivityProvider = ConnectivityProvider.getInstance(DeviceControl.getInstance());
    // The callback is registered under the key "MCS", and onDestroy removes it with the same key.
    connectivityProvider.addCallback(new ConnectivityProvider.INetworkCallback() {
      @Override
      public void onValidAndConnected(boolean isAppHidden) {
        Log.i(TAG, "[onValidAndConnected] Has network and internet"
            + " and server is reachable.");
        // Clearing the guard lets the next loss of connectivity schedule a new grace-period lock.
        isActive = false;
        boolean isDeviceLocked = Preferences.getBooleanPreference("sys.deviceLocked",
            false);
        boolean isUpdateViaApi = Preferences.getBooleanPreference("update_lock_api",
            false);
        int lockReason = Preferences.getIntPreference("lock_reason",
            DeviceLockReason.DEFAULT.getValue());
        Log.i(TAG,
            "Is device locked= " + isDeviceLocked + " update via api: " + isUpdateViaApi);
        /**
         * If the device is locked and the lock is updated via api, run the lock work again
         * now that the server is reachable.
         */
        if (isDeviceLocked && isUpdateViaApi) {
          Data lockData = new Data.Builder()
              .putBoolean("update_via_api", isUpdateViaApi)
              .putInt("lock_reason", lockReason)
              .build();
          WorkUtils.enqueueRequestWithData("LockDeviceWork", lockData,
              LockDeviceWork.class);
        }

      }

      @Override
      public void onConnectedNoInternet() {
        Log.i(TAG, "[onConnectedNoInternet] Has network but no internet");
        checkLockActivation();
      }

      @Override
      public void onServerNotReachable() {
        Log.i(TAG, "[onServerNotReachable] Has network and internet,"
            + " bt server is not reachable");
        checkLockActivation();
      }

      @Override
      public void onNoInternet() {
        Log.i(TAG, "[onNoInternet] Device if offline");
        checkLockActivation();
      }
    }, "MCS");
  }

  /**
   * Checks whether the grace period lock needs to be scheduled in case the device is offline and
   * also disconnect lock is enabled, using the cached disconnect information.
   */
  private void checkLockActivation() {
    if (!isActive) {
      // The server cannot be reached, so the cached bootstrap is the only source of the disconnect
      // settings.
      BootstrapData bootstrap = Repository.getInstance().loadOfflineBootstrap();
      Disconnect disconnect = bootstrap.getConfigs() != null ? bootstrap.getConfigs().getDisconnect() : null;
      if (disconnect != null && disconnect.getLock() && disconnect.getGraceperiod() > 0) {
        // we have disconnected lock enabled, we need to schedule work for the grace period interval
        // we need this also when we are offline
        Log.i(TAG, "Grace period lock needs to be scheduled...");
        WorkUtils.enqueueDelayedRequestWithoutNetwork("LockDeviceWork", LockDeviceWork.class,
            disconnect.getGraceperiod(), TimeUnit.DAYS);
        // The guard is set only after scheduling. If the disconnect lock is off, later callbacks
        // check again.
        isActive = true;
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Log.i(TAG, "[onStartCommand]");
    // After the system kills the service, it is recreated and onCreate registers the callback
    // again.
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.i(TAG, "[onDestroy]");
    connectivityProvider.removeCallback("MCS");
    connectivityProvider = null;
  }
}
