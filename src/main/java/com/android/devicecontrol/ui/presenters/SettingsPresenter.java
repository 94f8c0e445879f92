/*
 * Fetches bootstrap data for the settings screen, running a handshake first when the repository
 * reports none, and hands the data to the view; on failure the view gets the last loaded data, or
 * null if nothing has loaded.
 */
package com.android.devicecontrol.ui.presenters;

import android.util.Log;

import com.android.devicecontrol.repository.IRepositoryResponse;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.ui.settings.SettingsContract;
import com.brimevia.services.newapiretrofit.models.BootstrapData;
import com.brimevia.services.newapiretrofit.models.Error;

import io.reactivex.android.schedulers.AndroidSchedulers;

public class SettingsPresenter implements SettingsContract.SettingsContractPresenter, IRepositoryResponse {
  private static final String TAG = "SettingsPresenter";
  SettingsContract.SettingsContractView view;
  private BootstrapData bootstrapData;

  @Override
  public void setView(SettingsContract.SettingsContractView view) {
    this.view = view;
  }

  @Override
  public void loadConfigurations() {
    if (Repository.getInstance().isHandshake()) {
      Repository.getInstance().bootStrap(AndroidSchedulers.mainThread(), this);
    } else {
      Repository.getInstance().handShake(this, AndroidSchedulers.mainThread());
    }
  }

  @Override
  public void onSuccess(Object response) {
    if (response instanceof BootstrapData) {
      bootstrapData = (BootstrapData) response;
      view.showDeviceInfo(bootstrapData);
    } else {
      // A reply that is not a bootstrap is the handshake's answer, so the bootstrap follows with
      // this presenter as callback.
      Repository.getInstance().bootStrap(AndroidSchedulers.mainThread(), this);
    }
  }

  @Override
  public void onError(Error error) {
    if (error != null) {
			Log.e(TAG, "error: " + error.toString());
		}
    // A null error is not logged, but the view is still shown.
    view.showDeviceInfo(bootstrapData);
  }
}
