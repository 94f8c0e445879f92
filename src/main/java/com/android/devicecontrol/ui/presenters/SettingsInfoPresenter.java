/*
 * Works out the state of the device's connections and shows it on the settings info screen.
 * ConnectivityProvider network events, registered as "SIP" when the presenter is built and also
 * requested by loadConfigs, are mapped to status constants and passed to saveStatus. Offline-like
 * states fill ConnectionInfo with fixed values and show the offline bootstrap. GOOD runs a
 * handshake if needed, then a bootstrap, whose reply sets the backend, push and socket values from
 * the data and the socket connection status. Every path saves ConnectionInfo to the repository
 * before the view is shown.
 */
package com.android.devicecontrol.ui.presenters;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.model.ConnectionInfo;
import com.android.devicecontrol.repository.IRepositoryResponse;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.server.socketio.SocketIoServerConnectionImpl;
import com.android.devicecontrol.ui.settings.SettingsInfoContract;
import com.android.devicecontrol.utils.ConnectivityProvider;
import com.android.devicecontrol.utils.Utils;
import com.brimevia.services.newapiretrofit.models.BootstrapData;
import com.brimevia.services.newapiretrofit.models.Error;
import com.brimevia.services.utils.PreferenceUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class SettingsInfoPresenter
    implements SettingsInfoContract.SettingsInfoContractPresenter,
        IRepositoryResponse,
        ConnectivityProvider.INetworkCallback {
  private static final String TAG = "SettingsPresenter";
  SettingsInfoContract.SettingsInfoContractView view;
  /**
   * These status codes go to saveStatus and to the view. HANDSHAKE_FAILED is only ever sent to the
   * view, and saveStatus has no case for it or for any value outside these.
   */
  public static final int OFFLINE = 1;
  public static final int CONNECTED_NO_INTERNET = 2;
  public static final int UNREACHABLE_SERVER = 3;
  public static final int HANDSHAKE_FAILED = 4;
  public static final int GOOD = 5;
  public static final int LOADING = 6;

  ConnectivityProvider connectivityProvider;
  private BootstrapData bootstrapData;
  private ConnectionInfo connectionInfo;
  /**
   * Holds the status last set by onSuccess or onError; setConnectionInfo reads it when showing the
   * view. It starts at 0, which matches no constant.
   */
  int status;

  public SettingsInfoPresenter() {
    connectivityProvider = ConnectivityProvider.getInstance(DeviceControl.getInstance());
    // Registration happens during construction, so setView must run before the provider reports
    // anything, because every callback reaches the view.
    connectivityProvider.addCallback(this, "SIP");
  }

  @Override
  public void setView(SettingsInfoContract.SettingsInfoContractView view) {
    this.view = view;
  }

  @Override
  public void saveStatus(int status) {
    // Loaded fresh on each call. The GOOD branch writes nothing here, but the handshake error
    // handler and onError later update this same object.
    connectionInfo = Repository.getInstance().getConnectionInfo();
    if (connectionInfo == null) {
      connectionInfo = new ConnectionInfo();
    }
    // The parameter shadows the status field, which this method never changes.
    switch (status) {
      case OFFLINE:
      case CONNECTED_NO_INTERNET:
      case LOADING:
        // Offline, no-internet and loading all store 3 in all three fields and fall back to the
        // cached offline bootstrap.
        connectionInfo.setBackendConnection(3);
        connectionInfo.setSocketConnection(3);
        connectionInfo.setPushNotifications(3);
        Repository.getInstance().saveConnectionInfo(connectionInfo);
        bootstrapData = Repository.getInstance().loadOfflineBootstrap();
        view.showDeviceInfo(bootstrapData, connectionInfo, status);
        break;
      case UNREACHABLE_SERVER:
        // An unreachable server stores -1 in all three fields.
        connectionInfo.setBackendConnection(-1);
        connectionInfo.setSocketConnection(-1);
        connectionInfo.setPushNotifications(-1);
        Repository.getInstance().saveConnectionInfo(connectionInfo);
        bootstrapData = Repository.getInstance().loadOfflineBootstrap();
        view.showDeviceInfo(bootstrapData, connectionInfo, status);
        break;
      case GOOD:
        if (Repository.getInstance().isHandshake()) {
          Repository.getInstance().bootStrap(AndroidSchedulers.mainThread(), this);
        } else {
          Repository.getInstance()
              .handShake(
                  new IRepositoryResponse() {
                    @Override
                    public void onSuccess(Object response) {
                      // The follow-up bootstrap reports to the presenter itself, so its result
                      // arrives in onSuccess or onError.
                      Repository.getInstance()
                          .bootStrap(AndroidSchedulers.mainThread(), SettingsInfoPresenter.this);
                    }

                    @Override
                    public void onError(Error error) {
                      // A failed handshake stores backend 0 with socket and push -1, and shows
                      // HANDSHAKE_FAILED without touching the status field.
                      connectionInfo.setBackendConnection(0);
                      connectionInfo.setSocketConnection(-1);
                      connectionInfo.setPushNotifications(-1);
                      Repository.getInstance().saveConnectionInfo(connectionInfo);
                      bootstrapData = Repository.getInstance().loadOfflineBootstrap();
                      view.showDeviceInfo(
                          bootstrapData,
                          connectionInfo,
                          SettingsInfoPresenter.HANDSHAKE_FAILED);
                    }
                  },
                  AndroidSchedulers.mainThread());
        }
        break;
    }
  }

  @Override
  public void loadConfigs() {
    // Passes this presenter as the INetworkCallback. Each of its four callbacks below maps to one
    // saveStatus constant.
    connectivityProvider.validateConnections(AndroidSchedulers.mainThread(), this);
  }

  @Override
  public void onDestroy() {
    connectivityProvider.removeCallback("SIP");
    // After this, loadConfigs or a second onDestroy would throw NullPointerException.
    connectivityProvider = null;
  }

  private void setConnectionInfo(BootstrapData data) {
    connectionInfo = Repository.getInstance().getConnectionInfo();
    if (connectionInfo == null) {
      connectionInfo = new ConnectionInfo();
    }
    if (data != null) {
      // This assumes a non-null device and non-null configs. A debugging device gets backend 2;
      // any other device gets 1.
      if (data.getDevice().isDebugging()) {
        connectionInfo.setBackendConnection(2);
      } else {
        connectionInfo.setBackendConnection(1);
      }
      // Push is 1 only when a push config exists and is enabled; otherwise it is 0.
      if (data.getConfigs().getPush() != null && data.getConfigs().getPush().isEnabled()) {
        connectionInfo.setPushNotifications(1);
      } else {
        connectionInfo.setPushNotifications(0);
      }
      int socketStatus = SocketIoServerConnectionImpl.getSocketConnectionStatus();
      // The socket value follows this status, refined by the remote config's async flag. A status
      // other than -1, 0 or 1 leaves the socket field as it was loaded.
      switch (socketStatus) {
        case -1:
          connectionInfo.setSocketConnection(-1);
          break;
        case 0:
          // For status 0, an async remote stores 0. Otherwise -1 is stored only when the network
          // is down; when the network is up the loaded value stays, so a 3 saved by an earlier
          // offline pass remains 3.
          if (data.getConfigs().getRemote() != null && data.getConfigs().getRemote().isAsync()) {
            connectionInfo.setSocketConnection(0);
          } else {
            if (!Utils.isNetworkAvailableAndConnected()) {
              connectionInfo.setSocketConnection(-1);
            }
          }
          break;
        case 1:
          // For status 1, an async remote stores 1, and a non-async remote or no remote config
          // stores 2.
          if (data.getConfigs().getRemote() != null && data.getConfigs().getRemote().isAsync()) {
            connectionInfo.setSocketConnection(1);
          } else {
            // handle not async
            connectionInfo.setSocketConnection(2);
          }
          break;
      }
    } else {
      // Without bootstrap data, all three fields become -1.
      connectionInfo.setBackendConnection(-1);
      connectionInfo.setSocketConnection(-1);
      connectionInfo.setPushNotifications(-1);
    }

    Repository.getInstance().saveConnectionInfo(connectionInfo);
    // This uses the status field rather than a parameter, so callers must set status first.
    view.showDeviceInfo(data, connectionInfo, status);
  }

  @Override
  public void onSuccess(Object response) {
    if (response instanceof BootstrapData) {
      BootstrapData data = (BootstrapData) response;
      Utils.storeOfflineConfigs(data);
      PreferenceUtils.saveBoolean(
          DeviceControl.getInstance(), "PREF_SCHEDULE_CONFIGS", true);
      // Status is set before setConnectionInfo because that method reads the field when showing
      // the view.
      status = GOOD;
      bootstrapData = data;
      setConnectionInfo(data);
      view.showDeviceInfo(data, connectionInfo, status);
    } else {
      // A reply that is not a bootstrap is treated as a handshake answer and leads to a bootstrap
      // request.
      Repository.getInstance().bootStrap(AndroidSchedulers.mainThread(), this);
    }
  }

  @Override
  public void onError(Error error) {
		if (error != null) {
      if (error.getStatus().equals("404")) {
        // connectionInfo is the object set by the saveStatus call that began the request. A 404
        // stores backend 0 with socket and push -1.
        status = UNREACHABLE_SERVER;
        connectionInfo.setBackendConnection(0);
        connectionInfo.setSocketConnection(-1);
        connectionInfo.setPushNotifications(-1);
        Repository.getInstance().saveConnectionInfo(connectionInfo);
      } else {
        // Other errors fall back to the last loaded bootstrap. If none has loaded yet, it is null,
        // so setConnectionInfo writes -1 everywhere while still reporting GOOD.
        status = SettingsInfoPresenter.GOOD;
        setConnectionInfo(bootstrapData);
      }
    } else {
			status = SettingsInfoPresenter.GOOD;
			setConnectionInfo(bootstrapData);
		}
    // Runs after either branch; in the non-404 cases setConnectionInfo has already shown these
    // same values.
    view.showDeviceInfo(bootstrapData, connectionInfo, status);
  }

  @Override
  public void onValidAndConnected(boolean isStateChanged) {
    // The isStateChanged flag is ignored, so every valid-connection report starts a fresh
    // handshake or bootstrap.
    saveStatus(GOOD);
  }

  @Override
  public void onConnectedNoInternet() {
    saveStatus(CONNECTED_NO_INTERNET);
  }

  @Override
  public void onServerNotReachable() {
    saveStatus(UNREACHABLE_SERVER);
  }

  @Override
  public void onNoInternet() {
    saveStatus(OFFLINE);
  }
}
