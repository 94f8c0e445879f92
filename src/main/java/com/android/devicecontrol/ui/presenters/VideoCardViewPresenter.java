/*
 * Extends the help image card binding with a thumbnail: the parent binds the card first, then
 * Glide loads the card's image URL as a bitmap into that view.
 */
package com.android.devicecontrol.ui.presenters;

import android.content.Context;
import android.widget.ImageView;

import com.android.devicecontrol.R;
import com.android.devicecontrol.ui.cardviews.HelpImageCardView;
import com.android.devicecontrol.ui.models.Card;
import com.bumptech.glide.Glide;

public class VideoCardViewPresenter extends HelpImageCardViewPresenter {

    public VideoCardViewPresenter(Context context) {
        super(context);
    }

    @Override
    public void onBindViewHolder(Card card, final HelpImageCardView cardView) {
        super.onBindViewHolder(card, cardView);

        ImageView thumbnail = cardView.findViewById(R.id.thumnail);

        // The load runs asynchronously, so the thumbnail fills in after binding returns.
        Glide.with(getContext())
                .asBitmap()
                .load(card.urlCardImage)
                .into(thumbnail);
    }
}
