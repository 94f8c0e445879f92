package com.android.devicecontrol.addons;

import android.content.Context;

import com.android.devicecontrol.core.Constants;
import com.android.devicecontrol.model.RemoteResponse;
import com.android.devicecontrol.receivers.DeviceLockManagementReceiver;
import com.android.devicecontrol.remoteassistance.model.command.DeviceLockReason;
import com.android.devicecontrol.repository.IRepositoryResponse;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.server.socketio.ISocketIoImpl;
import com.android.devicecontrol.ui.lockScreen.DeviceLockedActivity;
import com.android.devicecontrol.utils.Log;
import com.android.devicecontrol.utils.Preferences;
import com.android.devicecontrol.utils.SystemGlobalPreferences;
import com.brimevia.services.newapiretrofit.models.Error;
import com.brimevia.services.newapiretrofit.models.Locked;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Locks and unlocks the box. "sys.deviceLocked" is the lock state the rest of the app reads;
 * "update_lock_api" and "lock_reason" let MonitorConnectivityService send a lock again once the
 * server is reachable.
 */
public class DeviceLock extends Addon {

  private static final String TAG = "DeviceLockAddon";

  private final Hardware hardware;
  private Context context;
  private DeviceLockManagementReceiver lockManagementReceiver;
  private Function0<Unit> goHomeFunc;
  private Function1<String, Unit> showLockToastFunc;
  private Function0<Unit> stopServiceFunc;

  public DeviceLock(Hardware hardware) {
    this.hardware = hardware;
  }

  @Override public Addon init(Context context) {
    this.context = context;
    lockManagementReceiver = (DeviceLockManagementReceiver) new DeviceLockManagementReceiver(
        () -> {
          checkLockStatus();
          return Unit.INSTANCE;
        },
        (lockValue, updateViaApi, lockReason) -> {
          lockUnlockDevice(lockValue, updateViaApi, lockReason);
          return Unit.INSTANCE;
        }).register();
    return this;
  }

  @Override public void destroy() {
    lockManagementReceiver.unregister();
    lockManagementReceiver = null;
    goHomeFunc = null;
    showLockToastFunc = null;
    stopServiceFunc = null;
  }

  public void setGoHomeFunc(Function0<Unit> goHomeFunc) {
    this.goHomeFunc = goHomeFunc;
  }

  public void setShowLockToastFunc(Function1<String, Unit> showLockToastFunc) {
    this.showLockToastFunc = showLockToastFunc;
  }

  public void setStopServiceFunc(Function0<Unit> stopServiceFunc) {
    this.stopServiceFunc = stopServiceFunc;
  }

  private static boolean isLocked() {
    return Preferences.getBooleanPreference("sys.deviceLocked", false);
  }

  /**
   * Asks the backend for the lock status and applies it. Offline, Repository does not answer.
   */
  public void checkLockStatus() {
    Repository.getInstance().checkLockStatus(new IRepositoryResponse() {
      @Override public void onSuccess(Object object) {
        applyLockStatus(((Locked) object).getIsLocked(), false);
      }

      @Override public void onError(Error error) {
        Log.i(TAG, "Cannot check lock status: " + error);
      }
    });
  }

  /**
   * Locks or unlocks the box as a remote action asks, unless it already is, and answers the
   * action, with a screenshot when asked.
   */
  public void lockUnlockAfterChecking(String actionId, boolean sendScreenshot,
      boolean lockUnlockDevice) {
    applyLockStatus(lockUnlockDevice, true);
    if (sendScreenshot) {
      ISocketIoImpl.INSTANCE.sendResponseWithImage(actionId);
    } else {
      ISocketIoImpl.INSTANCE.sendResponse(
          new RemoteResponse(Constants.REMOTE_RESPONSE_CODE_SUCCESS, actionId));
    }
  }

  private void applyLockStatus(boolean locked, boolean updateViaApi) {
    Log.i(TAG, "Lock status asked: " + locked + ", device locked: " + isLocked());
    if (locked != isLocked()) {
      lockUnlockDevice(locked, updateViaApi, DeviceLockReason.DEFAULT.getValue());
    }
  }

  public void lockUnlockDevice(boolean lockValue, boolean updateViaApi, int lockReason) {
    Log.i(TAG, (lockValue ? "Locking" : "Unlocking") + " device, reason: " + lockReason
        + " update via api: " + updateViaApi);
    Preferences.saveBooleanPreference("sys.deviceLocked", lockValue);
    Preferences.saveBooleanPreference("update_lock_api", lockValue && updateViaApi);
    Preferences.saveIntPreference("lock_reason", lockReason);
    hardware.setBoxLockedStatus(lockValue ? 1 : 0);
    SystemGlobalPreferences.setDisableKeyEvents(lockValue);
    if (updateViaApi) {
      Locked locked = new Locked();
      locked.setIsLocked(lockValue);
      Repository.getInstance().setLockStatus(locked, null);
    }
    if (showLockToastFunc != null) {
      showLockToastFunc.invoke(lockValue ? "Device locked" : "Device unlocked");
    }
    if (lockValue) {
      context.startActivity(DeviceLockedActivity.newIntent(context));
    } else {
      // Leaving the lock screen finishes it; DeviceLockedController sees the box unlocked and
      // does not bring it back.
      if (goHomeFunc != null) {
        goHomeFunc.invoke();
      }
      if (stopServiceFunc != null) {
        stopServiceFunc.invoke();
      }
    }
  }
}
