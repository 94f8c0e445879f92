/*
 * Turns card clicks on the help screen into view actions. A video card opens the player with the
 * card's source and title. An early access card selects a release cycle, either in the UI only or
 * through the repository. A privacy card opens device info or a settings menu, and any other card
 * fetches a pairing code and shows it in a dialog. Repository replies come back through anonymous
 * IRepositoryResponse objects that call the view given to setView.
 */
package com.android.devicecontrol.ui.presenters;

import android.util.Log;

import com.android.devicecontrol.repository.IRepositoryResponse;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.ui.helpscreen.CardListRow;
import com.android.devicecontrol.ui.helpscreen.MainHelpAndSupportContract;
import com.android.devicecontrol.ui.models.Card;
import com.android.devicecontrol.ui.videosection.MediaMetaData;
import com.brimevia.services.newapiretrofit.models.Device;
import com.brimevia.services.newapiretrofit.models.Error;
import com.brimevia.services.newapiretrofit.models.ReleaseData;

public class MainHelpSupportPresenter implements MainHelpAndSupportContract.IMainHelpSupportPresenter {

  private static final String TAG = "MainHelpSupportPresenter";
  MainHelpAndSupportContract.IMainHelpSupportView view;

  @Override
  public void setView(MainHelpAndSupportContract.IMainHelpSupportView view) {
    this.view = view;
  }

  @Override
  public void onCardItemClicked(Card clickedCard, CardListRow row, String label) {
    //load view according to the item's type selected.
    switch (clickedCard.cardType) {
      case Card.CARD_TYPE_VIDEO:
        MediaMetaData metaData = new MediaMetaData();
        metaData.setMediaSourcePath(clickedCard.source);
        metaData.setMediaTitle(clickedCard.title);
        view.showVideoScreen(metaData);
        break;
      case Card.CARD_TYPE_EASY_ACCESS:
        // An id of -1 selects the item in the UI only and never calls the repository.
        if (clickedCard.id == -1) {
          selectInUI(clickedCard, row);
          break;
        }
        selectItem(clickedCard, row);
        break;
      default:
        // Every card whose type is neither video nor early access lands here, whatever its type
        // value.
        if (clickedCard.category == Card.CATEGORY_PRIVACY) {
          if (clickedCard.cardInfo == Card.CARD_DEVICE_INFO) {
            view.showDeviceInfo(clickedCard, label);
          } else {
            view.showSettingsMenu(clickedCard, label);
          }
        } else {
          // Every other category in this branch shows the pairing code dialog.
          loadPairingCode(clickedCard);
        }
        break;
    }
  }

  private void selectInUI(Card clickedCard, CardListRow row) {
    ReleaseData data = new ReleaseData();
    Device device = new Device();

    device.setReleaseCycleLabel(clickedCard.title);
    // The view receives a newly created Device that carries only the clicked card's label.
    view.selectEasyAccessItem(row, device);
  }

  private void selectItem(final Card clickedCard, final CardListRow row) {
    Log.i("Test", "Easy id: " + clickedCard.id);
    ReleaseData releaseData = new ReleaseData();
    // The card's id is sent as the release cycle to select.
    releaseData.setReleaseCycle(clickedCard.id);
    Repository.getInstance()
        .putEasyAccessItem(
            releaseData,
            new IRepositoryResponse() {
              @Override
              public void onSuccess(Object response) {
                ReleaseData data = (ReleaseData) response;
                Device device = new Device();
                // The cycle and label passed to the view come from the repository's reply, not
                // from the clicked card.
                device.setReleaseCycle(data.getReleaseCycle());
                device.setReleaseCycleLabel(data.getReleaseCycleLabel());
                view.selectEasyAccessItem(row, device);
              }

              @Override
              public void onError(Error error) {
                // A null error shows the general info message; any error object shows the
                // no-network message, whatever its status.
                if (error == null) {
                  view.showInfoMessage();
                } else {
                  view.showNoNetworkMessage();
                }
              }
            });
  }

  private void loadPairingCode(Card clickedCard) {
    IRepositoryResponse response =
        new IRepositoryResponse() {
          @Override
          public void onSuccess(Object response) {
            // The reply is cast to String and stored on the card itself, so the card keeps the
            // code after the dialog closes.
            clickedCard.pairedCode = (String) response;
            view.showInfoDialog(clickedCard);
          }

          @Override
          public void onError(com.brimevia.services.newapiretrofit.models.Error error) {
            // On failure the code is set to "" and the dialog still opens, which replaces any code
            // stored by an earlier click.
            clickedCard.pairedCode = "";
            view.showInfoDialog(clickedCard);
          }
        };
    Repository.getInstance().getPairingCode(response);
  }

}
