/*
 * Full-screen host for the lock screen fragment that swallows the back key so the screen cannot be
 * closed with it. The controller's restart path launches it through newIntent from an application
 * context, and its base context is wrapped so string lookups go through the translation library.
 */
package com.android.devicecontrol.ui.lockScreen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import co.lokalise.android.sdk.LokaliseResources;
import co.lokalise.android.sdk.LokaliseSDK;
import co.lokalise.android.sdk.core.LokaliseContextWrapper;

import com.android.devicecontrol.ui.SingleFragmentActivity;

/**
 * Activity to display DeviceLockedFragment and prevent the user form escaping specific situations:
 * using the back button.
 */
public class DeviceLockedActivity extends SingleFragmentActivity{

    private static final String TAG = "DeviceLocked1";
    LokaliseResources resources;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase));

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resources = new LokaliseResources(this);
        LokaliseSDK.updateTranslations();

    }

    public static Intent newIntent(Context context) {
        // NEW_TASK lets a non-activity context, such as the application context the controller
        // uses, start it; NO_HISTORY keeps it off the back stack once the user leaves it.
        return new Intent(context, DeviceLockedActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
    }

    @Override
    protected Fragment createFragment() {
        return DeviceLockedFragment.newInstance();
    }

    // Ignore the back key
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true consumes both the down and the up event of the back key, so the default
        // back handling never runs.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

}
