/*
 * Presents EarlyAccessImageCardView items. Each created view gets a focus listener that animates
 * it and swaps its background between the grid_focused_rect drawable and a flat grey, and binding
 * hands the Card to the view's updateUi.
 */
package com.android.devicecontrol.ui.presenters;

import android.content.Context;
import android.view.View;

import com.android.devicecontrol.R;
import com.android.devicecontrol.ui.cardviews.EarlyAccessImageCardView;
import com.android.devicecontrol.ui.models.Card;
import com.android.devicecontrol.ui.widgets.FocusAnimator;

public class EarlyAccessImageCardViewPresenter
    extends AbstractCardPresenter<EarlyAccessImageCardView> {
  public EarlyAccessImageCardViewPresenter(Context context) {
    super(context, R.style.DefaultCardStyle);
  }

  private FocusAnimator getOrCreateAnimator(View view) {
    // Builds a fresh FocusAnimator on every call, so no animator is kept between focus changes.
    return new FocusAnimator(view, 1.25f, false, 150);
  }

  @Override
  protected EarlyAccessImageCardView onCreateView() {
    EarlyAccessImageCardView cardView =
        new EarlyAccessImageCardView(getContext());
    cardView.setOnFocusChangeListener(
        new View.OnFocusChangeListener() {
          @Override
          public void onFocusChange(View view, boolean focused) {
            // The animation runs before the background change, both on gaining and on losing
            // focus.
            getOrCreateAnimator(view).animateFocus(focused, false);
            if (focused) {
              view.setBackground(
                  view.getResources().getDrawable(R.drawable.grid_focused_rect));
            } else {
              view.setBackgroundColor(view.getResources().getColor(R.color.grey_2a2b2d));
            }
          }
        });
    return cardView;
  }

  @Override
  public void onBindViewHolder(Card card, EarlyAccessImageCardView cardView) {
    cardView.updateUi(card);
  }
}
