/*
 * Builds a leanback card from the card_early_access layout. Each updateUi call refreshes the icon,
 * title and selection mark from a Card. The view keeps no reference to the Card, so a presenter
 * can rebind it to another card at any time.
 */
package com.android.devicecontrol.ui.cardviews;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.BaseCardView;

import com.android.devicecontrol.R;
import com.android.devicecontrol.ui.models.Card;

/**
 * An early access program card: its icon and name, marked when it is the box's release cycle.
 */
public class EarlyAccessImageCardView extends BaseCardView {

    private final ImageView mImage;
    private final TextView mTitle;
    private final View mSelectedMark;

    public EarlyAccessImageCardView(Context context) {
        super(context);
        // Focusable in touch mode as well, so the card can be selected inside a leanback row both
        // with the D-pad and by touch.
        setFocusable(true);
        setFocusableInTouchMode(true);
        inflate(context, R.layout.card_early_access, this);
        mImage = findViewById(R.id.card_image);
        mTitle = findViewById(R.id.title);
        mSelectedMark = findViewById(R.id.selected_mark);
    }

    /**
     * getIdentifier resolves the name in the app's own package and returns 0 when no drawable has
     * that name.
     */
    public void updateUi(Card card) {
        // drawableResource names a drawable of the app (ic_alpha, ic_beta, ic_rc, ic_stable).
        mImage.setImageResource(getResources().getIdentifier(card.drawableResource, "drawable",
                getContext().getPackageName()));
        mTitle.setText(card.title);
        // INVISIBLE rather than GONE keeps the mark's space, so the card's layout does not shift
        // when the selection changes.
        mSelectedMark.setVisibility(card.isSelected ? VISIBLE : INVISIBLE);
    }
}
