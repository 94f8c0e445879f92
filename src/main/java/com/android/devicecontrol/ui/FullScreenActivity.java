/*
 * Hides the status and navigation bars when each subclass activity is created. It does this
 * through the AndroidX insets controller of the activity's window.
 */
package com.android.devicecontrol.ui;

import android.os.Bundle;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.FragmentActivity;

/**
 * An activity drawn over the whole screen: the status and navigation bars are hidden, and a swipe
 * from an edge shows them only for a moment.
 */
public abstract class FullScreenActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // With transient-by-swipe behaviour, an edge swipe brings the bars back only briefly and
        // they hide again on their own, so the hide call below stays in effect.
        controller.setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        // Subclasses call super.onCreate first, so the bars are already hidden when they set their
        // content view.
        controller.hide(WindowInsetsCompat.Type.systemBars());
    }
}
