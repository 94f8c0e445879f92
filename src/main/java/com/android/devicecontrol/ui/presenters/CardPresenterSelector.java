/*
 * Picks the leanback presenter for each Card from its cardType. Each type's presenter is built the
 * first time that type is seen and reused afterwards, so all cards of one type share a single
 * presenter instance.
 */
package com.android.devicecontrol.ui.presenters;

import android.content.Context;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

import com.android.devicecontrol.ui.models.Card;

import java.util.HashMap;

public class CardPresenterSelector extends PresenterSelector {

  private final Context mContext;
  private final HashMap<Integer, Presenter> presenters;

  public CardPresenterSelector(Context context) {
    mContext = context;
    presenters = new HashMap<>();
  }

  @Override
  public Presenter getPresenter(Object item) {
    Presenter presenter;
    // Any item that is not a Card throws ClassCastException here.
    Card cardItem = (Card) item;
    presenter = presenters.get(cardItem.cardType);
    if (presenter == null) {
      // 2: video card, 1: early access card
      switch (cardItem.cardType) {
        case Card.CARD_TYPE_VIDEO:
          presenter = new VideoCardViewPresenter(mContext);
          break;
        case Card.CARD_TYPE_EASY_ACCESS:
          presenter = new EarlyAccessImageCardViewPresenter(mContext);
          break;
        default:
          presenter = new HelpImageCardViewPresenter(mContext);
      }
      // Unknown types are cached under their own value, so each distinct unknown type gets its own
      // HelpImageCardViewPresenter.
      presenters.put(cardItem.cardType, presenter);
    }
    return presenter;
  }
}
