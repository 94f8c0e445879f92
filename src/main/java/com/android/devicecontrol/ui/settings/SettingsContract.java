/*
 * The settings view registers through setView and calls loadConfigurations. The presenter answers
 * through showDeviceInfo with the loaded bootstrap data.
 */
package com.android.devicecontrol.ui.settings;

import com.brimevia.services.newapiretrofit.models.BootstrapData;

/**
 * The box control settings screen and the presenter that loads its configuration.
 */
public interface SettingsContract {

    interface SettingsContractView {
        void showDeviceInfo(BootstrapData bootstrapData);
    }

    interface SettingsContractPresenter {
        void setView(SettingsContractView view);

        void loadConfigurations();
    }
}
