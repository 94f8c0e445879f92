/*
 * Pairs the Help & Support activity's view with its presenter. The activity hands itself in
 * through setView and then calls loadConfigurations. The presenter answers through the
 * configuration, loading, info-message or network-status methods. onDestroy tells the presenter
 * that the view is going away.
 */
package com.android.devicecontrol.ui.helpscreen;

import com.brimevia.services.newapiretrofit.models.Device;
import com.brimevia.services.newapiretrofit.models.Help;
import com.brimevia.services.newapiretrofit.models.UiData;

/**
 * The Help & Support screen and the presenter that loads its configuration.
 */
public interface MainHelpAndSupportActivityContract {

    interface IMainHelpSupportActivityView {
        void showConfigs(UiData uiData, Device deviceData, Help help, boolean isInboxLocked);

        void showLoadingView();

        void showInfoMessageView();

        /**
         * @param message null once connected, otherwise "No network connection.", "No internet
         *                connection." or "Unreachable server."
         */
        void showNetworkInfo(String message);
    }

    interface IMainHelpSupportActivityPresenter {
        void setView(IMainHelpSupportActivityView view);

        void loadConfigurations();

        void onDestroy();
    }
}
