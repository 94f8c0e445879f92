/*
 * Lets DeviceInfoSettingsFragment ask its host activity for more info without knowing the
 * activity's class.
 */
package com.android.devicecontrol.ui.settings;

/**
 * Implemented by the activity hosting DeviceInfoSettingsFragment, which asks it for more info.
 */
public interface IInfoCallback {
    void onShowMoreInfo();
}
