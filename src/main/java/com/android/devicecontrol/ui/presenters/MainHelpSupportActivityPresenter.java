/*
 * Loads the help screen's bootstrap configuration and reports network state to the view.
 * loadConfigurations starts a 60-second timeout, asks ConnectivityProvider to validate the
 * connection, and requests either a handshake or a bootstrap; a handshake reply leads to the
 * bootstrap. A bootstrap reply caches the configs offline, schedules HelpSyncWork and shows them.
 * Errors and the timeout both end in onError. setView must be called before loadConfigurations,
 * and nothing may be called after onDestroy.
 */
package com.android.devicecontrol.ui.presenters;

import android.os.CountDownTimer;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.repository.IRepositoryResponse;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.ui.helpscreen.MainHelpAndSupportActivityContract;
import com.android.devicecontrol.utils.ConnectivityProvider;
import com.android.devicecontrol.utils.Utils;
import com.android.devicecontrol.works.HelpSyncWork;
import com.android.devicecontrol.works.WorkUtils;
import com.brimevia.services.newapiretrofit.models.BootstrapData;
import com.brimevia.services.newapiretrofit.models.Error;
import com.brimevia.services.utils.PreferenceUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public class MainHelpSupportActivityPresenter
    implements MainHelpAndSupportActivityContract.IMainHelpSupportActivityPresenter,
        IRepositoryResponse,
        ConnectivityProvider.INetworkCallback {

  private static final String TAG = "MainHelpSupportPresenter";
  private BootstrapData bootstrapData;
  MainHelpAndSupportActivityContract.IMainHelpSupportActivityView view;

  ConnectivityProvider connectivityProvider;
  /**
   * The load timeout runs for 60 seconds with one-second ticks; the ticks do nothing, and expiry
   * counts as an error with no details.
   */
  private CountDownTimer timer =
      new CountDownTimer(TimeUnit.SECONDS.toMillis(60), TimeUnit.SECONDS.toMillis(1)) {

        @Override
        public void onTick(long millis) {
        }

        @Override
        public void onFinish() {
          // A null error makes onError skip the unreachable-server message, so expiry shows only
          // the empty configs and the info message.
          onError(null);
        }
      };

  public MainHelpSupportActivityPresenter() {
    connectivityProvider = ConnectivityProvider.getInstance(DeviceControl.getInstance());
  }

  @Override
  public void setView(MainHelpAndSupportActivityContract.IMainHelpSupportActivityView view) {
    this.view = view;
  }

  @Override
  public void loadConfigurations() {
    // The "MHAP" registration is dropped for the whole load and added back only in onSuccess or
    // onError.
    connectivityProvider.removeCallback("MHAP");
    timer.start();
    connectivityProvider.validateConnections(AndroidSchedulers.mainThread(), this);
    if (Repository.getInstance().isHandshake()) {
      Repository.getInstance().bootStrap(AndroidSchedulers.mainThread(), this);
    } else {
      Repository.getInstance().handShake(this, AndroidSchedulers.mainThread());
    }
  }

  @Override
  public void onDestroy() {
    timer.cancel();
    connectivityProvider.removeCallback("MHAP");
    // With the provider set to null, later replies skip re-registering, and a later
    // loadConfigurations would throw NullPointerException.
    connectivityProvider = null;
  }

  private void performSuccess(BootstrapData data) {
    this.bootstrapData = data;
    // This assumes the bootstrap carries a non-null device and non-null configs.
    view.showConfigs(
        data.getUi(), data.getDevice(), data.getConfigs().getHelp(), data.getDevice().isLocked());
  }

  @Override
  public void onSuccess(Object response) {
    if (response instanceof BootstrapData) {
      // Cancelled first so the timeout cannot fire onError after a successful load; a handshake's
      // answer leaves both as they are until the bootstrap's.
      timer.cancel();
      if (connectivityProvider != null) {
        connectivityProvider.addCallback(this, "MHAP");
      }
      BootstrapData data = (BootstrapData) response;
      Utils.storeOfflineConfigs(data);
      PreferenceUtils.saveBoolean(
          DeviceControl.getInstance(), "PREF_SCHEDULE_CONFIGS", true);
      try {
        // The check uses the unique name "HelpSyncWork", so repeated loads schedule the 15-minute
        // delayed work only while none is already queued.
        if (!WorkUtils.isEnqueued("HelpSyncWork")) {
          WorkUtils.enqueueDelayedRequestWithoutNetwork(
              "HelpSyncWork", HelpSyncWork.class, 15, TimeUnit.MINUTES);
        }
      } catch (ExecutionException e) {
        e.printStackTrace();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      performSuccess(data);
    } else {
      // A reply that is not a bootstrap is taken as the handshake's answer. The bootstrap is then
      // requested with this presenter as callback, so its result comes back here.
      Repository.getInstance().bootStrap(AndroidSchedulers.mainThread(), this);
    }
  }

  @Override
  public void onError(Error error) {
    // Cancelling first stops the timer from calling onError again later; when the timer itself
    // made this call, the cancel has no effect.
    timer.cancel();
    if (connectivityProvider != null) {
      connectivityProvider.addCallback(this, "MHAP");
    }
    view.showConfigs(null, null, null, false);
    view.showInfoMessageView();
    if (error != null) {
      // Only status "404" adds a network message. Any other error shows just the empty configs and
      // the info message.
      if (error.getStatus().equals("404")) {
        view.showNetworkInfo("Unreachable server.");
      }
    }
  }

  @Override
  public void onValidAndConnected(boolean isStateChanged) {
    // hide network info
    view.showNetworkInfo(null);
    // With no state change, only the network message is cleared; a reload happens only when
    // connectivity has just changed.
    if (isStateChanged) {
      // do requests and perform UI init
      // load configurations
      if (Repository.getInstance().isHandshake()) {
        Repository.getInstance().bootStrap(AndroidSchedulers.mainThread(), this);
      } else {
        Repository.getInstance().handShake(this, AndroidSchedulers.mainThread());
      }
    }
  }

  @Override
  public void onConnectedNoInternet() {
    // show network info
    view.showNetworkInfo("No internet connection.");
  }

  @Override
  public void onServerNotReachable() {
    view.showNetworkInfo("Unreachable server.");
  }

  @Override
  public void onNoInternet() {
    view.showNetworkInfo("No network connection.");
  }
}
