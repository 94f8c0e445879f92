/*
 * Creates video cards with a transparent background under the default card style, and hands each
 * bound card to the view's own updateUi, so all display logic lives in the card view.
 */
package com.android.devicecontrol.ui.presenters;

import android.content.Context;
import android.graphics.Color;

import com.android.devicecontrol.R;
import com.android.devicecontrol.ui.cardviews.VideoCardView2;
import com.android.devicecontrol.ui.models.Card;

public class VideoCardViewPresenter2 extends AbstractCardPresenter<VideoCardView2> {

    public VideoCardViewPresenter2(Context context) {
        super(context, R.style.DefaultCardStyle);
    }

    @Override
    protected VideoCardView2 onCreateView() {
        VideoCardView2 cardView = new VideoCardView2(getContext());
        cardView.setBackgroundColor(Color.TRANSPARENT);
        return cardView;
    }

    @Override
    public void onBindViewHolder(Card card, VideoCardView2 holder) {
        holder.updateUi(card);
    }
}
