/*
 * Presents HelpImageCardView items. A focus listener scales each view through FocusAnimator and
 * switches its background between the grid_focused_rect drawable and grey_2a2b2d, and binding
 * calls the view's updateUi with the Card.
 */
package com.android.devicecontrol.ui.presenters;

import android.content.Context;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import com.android.devicecontrol.R;
import com.android.devicecontrol.ui.cardviews.HelpImageCardView;
import com.android.devicecontrol.ui.models.Card;
import com.android.devicecontrol.ui.widgets.FocusAnimator;

public class HelpImageCardViewPresenter extends AbstractCardPresenter<HelpImageCardView> {
  public HelpImageCardViewPresenter(Context context) {
    super(context, R.style.DefaultCardStyle);
  }

  private FocusAnimator getOrCreateAnimator(View view) {
    // Returns a new animator on every call; nothing is stored between focus changes.
    return new FocusAnimator(view, 1.25f, false, 150);
  }

  @Override
  protected HelpImageCardView onCreateView() {
    HelpImageCardView cardView = new HelpImageCardView(getContext());
    cardView.setOnFocusChangeListener(
        new View.OnFocusChangeListener() {
          @Override
          public void onFocusChange(View view, boolean focused) {
            getOrCreateAnimator(view).animateFocus(focused, false);
            if (focused) {
              // ResourcesCompat.getDrawable with a null theme loads the drawable without applying
              // any theme attributes.
              view.setBackground(
                  ResourcesCompat.getDrawable(
                      view.getResources(), R.drawable.grid_focused_rect, null));
            } else {
              view.setBackgroundColor(view.getResources().getColor(R.color.grey_2a2b2d));
            }
          }
        });
    return cardView;
  }

  @Override
  public void onBindViewHolder(Card card, HelpImageCardView cardView) {
    cardView.updateUi(card);
  }
}
