/*
 * Resets the app's startup state whenever a broadcast with an action arrives. Depending on the
 * action it first saves a flag or the boot time. Then it cancels all pending work, clears the
 * handshake flags and enqueues a fresh HandshakeWork. It also queues a LockDeviceWork if the
 * stored lock flag is set. Setup-wizard completion additionally asks the update app to schedule
 * periodic OTA verification. cancelAll runs before both enqueues, so jobs from an earlier start
 * cannot overlap the new ones.
 */
package com.android.devicecontrol.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.R;
import com.android.devicecontrol.remoteassistance.model.command.DeviceLockReason;
import com.android.devicecontrol.utils.Log;
import com.android.devicecontrol.utils.Preferences;
import com.android.devicecontrol.works.HandshakeWork;
import com.android.devicecontrol.works.LockDeviceWork;
import com.android.devicecontrol.works.WorkUtils;
import com.brimevia.services.utils.NetworkUtils;
import com.brimevia.services.utils.PreferenceUtils;
import com.brimevia.services.utils.Utils;

public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "DeviceControlBoot";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs before the action check, so every delivery logs the serial number and the eth0 MAC
        // address.
        Log.i(TAG, "Device boot Serial: " + Utils.getSerialNumber(DeviceControl.getInstance()) + "mac address: " + NetworkUtils.getMacAddress("eth0"));

        if (intent.getAction() != null) {
            Log.i(TAG, "Received action: " + intent.getAction());

            if (intent.getAction().equals("com.brimevia.action.SETUP_WIZARD_COMPLETE")) {
                Preferences.saveBooleanPreference("START_APPS_JOB", true);

                // The broadcast is limited to the package named by the update_app_package resource
                // and to receivers holding the TRIGGER_OTA_UPDATE permission.
                Intent otaIntent = new Intent("com.android.devicecontrol.TRIGGER_OTA_UPDATE");
                otaIntent.putExtra("EXTRA_SCHEDULE_PERIODIC_VERIFICATION", true);
                otaIntent.setPackage(DeviceControl.getInstance().getString(R.string.update_app_package));
                DeviceControl.getInstance().sendBroadcast(otaIntent, "com.android.devicecontrol.TRIGGER_OTA_UPDATE");
            } else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED) || intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {
                // The boot duration in seconds is saved both on a real boot and when this app is
                // replaced, so it holds the value from the latest start.
                PreferenceUtils.saveLong(context, "PREF_BOOT_TIME", com.android.devicecontrol.utils.Utils.getBootDurationInSecs());
            }

            com.android.devicecontrol.utils.Utils.turnOffChatty();

            prepareHandshake();
            lockIfSTBisLocked();
        }
    }

    /**
     * Sets the handshaked and allow_bindings flags to false, sets the verified time to -1 and sets
     * PREF_EXECUTE_FROM_BOOT to true. All of these are written before HandshakeWork is enqueued,
     * so they are in place by the time it can first run.
     */
    private void prepareHandshake() {
        WorkUtils.cancelAll();
        PreferenceUtils.saveBoolean(DeviceControl.getInstance(), "allow_bindings", false);
        PreferenceUtils.saveBoolean(DeviceControl.getInstance(), "PREF_IS_HANDSHAKED", false);
        Preferences.saveLongPreference("persister_verificated_time", -1L);
        PreferenceUtils.saveBoolean(DeviceControl.getInstance(), "PREF_EXECUTE_FROM_BOOT", true);

        WorkUtils.enqueueRequest("HandshakeWork", HandshakeWork.class);
    }

    private void lockIfSTBisLocked() {
        // The lock is replayed from the stored "sys.deviceLocked" preference, which is false if it
        // was never set. The work is queued without a network requirement, with update_via_api
        // false and the DEFAULT reason.
        boolean isLocked = Preferences.getBooleanPreference("sys.deviceLocked", false);
        if (isLocked) {
            Data.Builder inputData = new Data.Builder();
            inputData.putBoolean("update_via_api", false);
            inputData.putInt("lock_reason", DeviceLockReason.DEFAULT.getValue());
            WorkUtils.enqueueRequestWithDataWithoutNetwork("LockDeviceWork", inputData.build(), LockDeviceWork.class);
        }
    }
}
