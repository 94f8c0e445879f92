/*
 * Inflates card_video2 once in the constructor. updateUi then fills its image and title from a
 * Card, looking the image up by drawable name in the app's own package.
 */
package com.android.devicecontrol.ui.cardviews;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.BaseCardView;

import com.android.devicecontrol.R;
import com.android.devicecontrol.ui.models.Card;

/**
 * A video card without a card fill: the video's picture with its title under it.
 */
public class VideoCardView2 extends BaseCardView {

    private final ImageView mImage;
    private final TextView mTitle;

    public VideoCardView2(Context context) {
        super(context);
        // Focusable in touch mode too, matching the other card views, so the card can be selected
        // by D-pad and by touch.
        setFocusable(true);
        setFocusableInTouchMode(true);
        inflate(context, R.layout.card_video2, this);
        mImage = findViewById(R.id.card_image);
        mTitle = findViewById(R.id.title);
    }

    public void updateUi(Card card) {
        // drawableResource is a drawable name, not an id. getIdentifier returns 0 when the name
        // matches no drawable.
        mImage.setImageResource(getResources().getIdentifier(card.drawableResource, "drawable",
                getContext().getPackageName()));
        mTitle.setText(card.title);
    }
}
