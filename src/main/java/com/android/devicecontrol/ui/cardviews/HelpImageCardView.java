/*
 * Binds a Card into the card_help_image layout. updateUi looks the image up by drawable name, sets
 * the title and subtitle, and collapses the subtitle when it has no text. The views are found once
 * in the constructor and reused on every bind.
 */
package com.android.devicecontrol.ui.cardviews;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.BaseCardView;

import com.android.devicecontrol.R;
import com.android.devicecontrol.ui.models.Card;

/**
 * A help card: an image over the card's title and, when it has one, its subtitle. The image is
 * R.id.thumnail, where VideoCardViewPresenter loads a video's thumbnail.
 */
public class HelpImageCardView extends BaseCardView {

    private final ImageView mImage;
    private final TextView mTitle;
    private final TextView mSubtitle;

    public HelpImageCardView(Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        inflate(context, R.layout.card_help_image, this);
        mImage = findViewById(R.id.thumnail);
        mTitle = findViewById(R.id.title);
        mSubtitle = findViewById(R.id.subtitle);
    }

    /**
     * Every view is reset on each call, so a recycled card shows nothing left over from the Card
     * it showed before.
     */
    public void updateUi(Card card) {
        // drawableResource names a drawable of the app, such as "ic_call" or "group_12".
        mImage.setImageResource(getResources().getIdentifier(card.drawableResource, "drawable",
                getContext().getPackageName()));
        mTitle.setText(card.title);
        mSubtitle.setText(card.subTitle);
        // GONE, unlike INVISIBLE, frees the subtitle's space so the title stands alone.
        // TextUtils.isEmpty treats null and an empty string alike.
        mSubtitle.setVisibility(TextUtils.isEmpty(card.subTitle) ? GONE : VISIBLE);
    }
}
