/*
 * The device info view registers through setView and calls loadConfigs. The presenter answers
 * through showDeviceInfo with the device data, connection info and a status. saveStatus hands a
 * status value to the presenter.
 */
package com.android.devicecontrol.ui.settings;

import com.android.devicecontrol.model.ConnectionInfo;
import com.brimevia.services.newapiretrofit.models.BootstrapData;

/**
 * The device info screen and the presenter that loads the device and connection state.
 */
public interface SettingsInfoContract {

    interface SettingsInfoContractView {
        /** @param status one of SettingsInfoPresenter's OFFLINE..LOADING values */
        void showDeviceInfo(BootstrapData bootstrapData, ConnectionInfo info, int status);
    }

    interface SettingsInfoContractPresenter {
        void setView(SettingsInfoContractView view);

        void saveStatus(int status);

        void loadConfigs();

        void onDestroy();
    }
}
