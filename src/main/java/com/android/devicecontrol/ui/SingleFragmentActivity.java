/*
 * Hosts exactly one fragment in R.id.fragment_container. onCreate inflates the container layout,
 * then asks the subclass's createFragment for a fragment only when the fragment manager has none
 * in that container.
 */
package com.android.devicecontrol.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.devicecontrol.R;

/**
 * A full-screen activity that shows the one fragment its subclass makes.
 */
public abstract class SingleFragmentActivity extends FullScreenActivity {

    /**
     * Called at most once per activity instance, and not at all when the activity is recreated
     * with its saved fragment. Each call should return a new fragment.
     */
    protected abstract Fragment createFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This layout supplies R.id.fragment_container, the view the added fragment's view is
        // placed into.
        setContentView(R.layout.activity_single_fragment);
        // A recreated activity gets its fragment back from the saved state, so a new one is added
        // only on the first start.
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentById(R.id.fragment_container) == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, createFragment())
                    .commit();
        }
    }
}
