/*
 * Drives focus feedback through the view's own ViewPropertyAnimator. Each animateFocus call
 * cancels any running animation, then either sets the end scale and alpha at once or animates to
 * them. The animation's duration is scaled to the distance still left to cover. Apart from its
 * settings, the class keeps no state; the view's current scale is the only record of progress.
 */
package com.android.devicecontrol.ui.widgets;

import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Scales a view up while it has focus and back down when it loses it; with the dimmer, an unfocused
 * view is also faded.
 */
public class FocusAnimator {

    private static final float DIM_ALPHA = 0.6f;

    private final View mView;
    /**
     * The scale used while focused; unfocused is always 1.
     */
    private final float mScale;
    private final boolean mUseDimmer;
    private final int mDuration;

    public FocusAnimator(View view, float scale, boolean useDimmer, int duration) {
        mView = view;
        mScale = scale;
        mUseDimmer = useDimmer;
        mDuration = duration;
    }

    public void animateFocus(boolean select, boolean immediate) {
        float scale = select ? mScale : 1f;
        float alpha = select ? 1f : DIM_ALPHA;
        ViewPropertyAnimator animator = mView.animate();
        // Cancelling leaves the view where the last animation stopped, which is the point the
        // duration below is measured from.
        animator.cancel();
        if (immediate) {
            mView.setScaleX(scale);
            mView.setScaleY(scale);
            // Without the dimmer, alpha is never touched, so the view keeps whatever alpha it
            // already had.
            if (mUseDimmer) {
                mView.setAlpha(alpha);
            }
            return;
        }
        // The animation starts from the view's present scale, not from a level kept here, so an
        // animator made for each focus change goes on from where the previous one stopped, and
        // takes the share of the duration that is left to go.
        float remaining = Math.abs(scale - mView.getScaleX()) / (mScale - 1f);
        // For example, with mScale 1.2 and mDuration 150, a view at scale 1.1 going back to 1 has
        // remaining 0.1 / 0.2 = 0.5, so it gets 75 ms.
        animator.scaleX(scale).scaleY(scale)
                .setDuration((long) (mDuration * remaining))
                .setInterpolator(new AccelerateDecelerateInterpolator());
        if (mUseDimmer) {
            animator.alpha(alpha);
        }
        animator.start();
    }
}
