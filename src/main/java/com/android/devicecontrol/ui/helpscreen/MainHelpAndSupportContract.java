/*
 * Separates click handling for the help card rows from their display. The view forwards each card
 * click, with its row and label, to onCardItemClicked. The presenter answers by calling one of the
 * view's select or show methods.
 */
package com.android.devicecontrol.ui.helpscreen;

import com.android.devicecontrol.ui.models.Card;
import com.android.devicecontrol.ui.videosection.MediaMetaData;
import com.brimevia.services.newapiretrofit.models.Device;

/**
 * The rows of help cards and the presenter that handles their clicks.
 */
public interface MainHelpAndSupportContract {

    interface IMainHelpSupportView {
        void selectEasyAccessItem(CardListRow easyAccessRow, Device syncRelease);

        void showVideoScreen(MediaMetaData mediaMetaData);

        void showSettingsMenu(Card card, String releaseCycle);

        void showInfoDialog(Card card);

        void showInfoMessage();

        void showNoNetworkMessage();

        void showDeviceInfo(Card card, String releaseCycle);
    }

    interface IMainHelpSupportPresenter {
        void setView(IMainHelpSupportView view);

        void onCardItemClicked(Card clickedCard, CardListRow row, String label);
    }
}
