/*
 * Hosts the box control settings screen: it wraps its context with Lokalise translations, starts a
 * translation update and asks a settings presenter to load configurations. The presenter reports
 * back through showDeviceInfo, which puts a settings fragment built from the returned bootstrap
 * data into the settings container.
 */
package com.android.devicecontrol.ui.settings;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import co.lokalise.android.sdk.LokaliseResources;
import co.lokalise.android.sdk.LokaliseSDK;
import co.lokalise.android.sdk.core.LokaliseContextWrapper;

import com.android.devicecontrol.R;
import com.android.devicecontrol.ui.presenters.SettingsPresenter;
import com.brimevia.services.newapiretrofit.models.BootstrapData;

public class BoxControlSettingsActivity extends FragmentActivity implements SettingsContract.SettingsContractView {

    SettingsContract.SettingsContractPresenter settingsContractPresenter;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping here, before any resources are read, makes strings looked up by this activity
        // come through the Lokalise wrapper.
        super.attachBaseContext(LokaliseContextWrapper.wrap(newBase));
    }

    LokaliseResources resources;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_example);
        resources = new LokaliseResources(this);
        LokaliseSDK.updateTranslations();

        settingsContractPresenter = new SettingsPresenter();
        // The view must be set before loading, since results are delivered to it.
        settingsContractPresenter.setView(this);

        settingsContractPresenter.loadConfigurations();
    }

    @Override
    public void showDeviceInfo(BootstrapData bootstrapData) {
        // Replace, not add, so repeated results still leave a single fragment in the container. A
        // result that arrives after the screen was left is still shown.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settingsFragment, BoxControlSettingsFragment.newInstance(bootstrapData))
                .commitAllowingStateLoss();
    }
}
