/*
 * Hosts the device info settings screen and serves as callback target for its fragment. A
 * presenter created in onCreate loads configurations and reports through showDeviceInfo, which
 * replaces the container's fragment with a new one. The fragment's refresh item calls
 * onConfigsLoad to repeat the load. Its more-info item calls onShowMoreInfo to stack a tagged
 * fragment, which back removes.
 */
package com.android.devicecontrol.ui.settings;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import co.lokalise.android.sdk.LokaliseResources;
import co.lokalise.android.sdk.LokaliseSDK;
import co.lokalise.android.sdk.core.LokaliseContextWrapper;

import com.android.devicecontrol.R;
import com.android.devicecontrol.model.ConnectionInfo;
import com.android.devicecontrol.ui.presenters.SettingsInfoPresenter;
import com.brimevia.services.newapiretrofit.models.BootstrapData;

public class DeviceInfoSettingsActivity extends FragmentActivity implements
        SettingsInfoContract.SettingsInfoContractView,
        DeviceInfoSettingsFragment.IConfigsLoader, IInfoCallback {
    SettingsInfoContract.SettingsInfoContractPresenter settingsContractPresenter;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase));
    }

    LokaliseResources resources;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_example);
        resources = new LokaliseResources(this);
        LokaliseSDK.updateTranslations();

        settingsContractPresenter = new SettingsInfoPresenter();
        settingsContractPresenter.setView(this);
        settingsContractPresenter.loadConfigs();
    }

    @Override
    public void showDeviceInfo(BootstrapData bootstrapData, ConnectionInfo info, int status) {
        // A destroyed fragment manager throws on commit, so results that arrive after teardown are
        // dropped; one that arrives after the screen was left is still shown.
        if (getSupportFragmentManager() == null) {
            return;
        }
        if (getSupportFragmentManager().isDestroyed()) {
            return;
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settingsFragment, DeviceInfoSettingsFragment.newInstance(bootstrapData, info, status))
                .commitAllowingStateLoss();
    }

    @Override
    public void onConfigsLoad() {
        // Refresh requests go to the same presenter call that onCreate makes.
        settingsContractPresenter.loadConfigs();
    }

    @Override
    public void onDestroy() {
        // The presenter is told to stop before being dropped, and the field is cleared so this
        // activity no longer holds it.
        settingsContractPresenter.onDestroy();
        settingsContractPresenter = null;
        super.onDestroy();
    }

    @Override
    public void onShowMoreInfo() {
        // Same teardown guard as showDeviceInfo.
        if (getSupportFragmentManager() == null) {
            return;
        }
        if (getSupportFragmentManager().isDestroyed()) {
            return;
        }
        // Adds rather than replaces, so the device info fragment stays below; the "mInfo" tag is
        // what onBackPressed looks up. Uses plain commit, so it must run before the activity's
        // state is saved.
        getSupportFragmentManager().beginTransaction().add(R.id.settingsFragment, MoreInfoFragment.newInstance(), "mInfo").commit();
    }

    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager() == null) {
            return;
        }
        if (getSupportFragmentManager().isDestroyed()) {
            return;
        }
        // With the more-info fragment shown, back removes only it and returns to device info;
        // otherwise back behaves as usual.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("mInfo");
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
        } else {
            super.onBackPressed();
        }
    }
}
