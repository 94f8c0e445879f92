/*
 * Calls BootReceiver.onReceive directly with the boot and setup-wizard actions. Each test then
 * inspects preferences, the broadcasts the application recorded, and the work left pending through
 * the Works helpers. The Works helpers are initialised before each test and closed after it, so
 * pending work and preferences do not leak between tests. The boot path resets the handshake
 * state, cancels earlier work and re-enqueues a network-bound HandshakeWork. A box saved as locked
 * also gets a LockDeviceWork that outlives that cancel.
 */
package com.android.devicecontrol.receivers;

import static com.android.devicecontrol.works.Works.pending;
import static com.android.devicecontrol.works.Works.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.work.NetworkType;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.remoteassistance.model.command.DeviceLockReason;
import com.android.devicecontrol.utils.Preferences;
import com.android.devicecontrol.works.HelpSyncWork;
import com.android.devicecontrol.works.WorkUtils;
import com.android.devicecontrol.works.Works;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    @Before
    public void setUp() {
        Works.init(DeviceControl.getInstance());
    }

    @After
    public void tearDown() {
        Works.close();
    }

    /**
     * Skips broadcast dispatch entirely: the receiver runs synchronously on the test thread with
     * the application as context.
     */
    private static void receive(String action) {
        new BootReceiver().onReceive(DeviceControl.getInstance(), new Intent(action));
    }

    @Test
    public void bootStoresBootTimeResetsStateAndEnqueuesTheHandshake() {
        // Queued beforehand so the test can see that boot cancels earlier work.
        WorkUtils.enqueueRequestWithoutNetwork(HelpSyncWork.TAG, HelpSyncWork.class);
        // Both flags start true so that resetting them is observable.
        prefs().edit().putBoolean("PREF_IS_HANDSHAKED", true).putBoolean("allow_bindings", true).apply();

        receive(Intent.ACTION_BOOT_COMPLETED);

        assertTrue(prefs().contains("PREF_BOOT_TIME"));
        assertFalse(prefs().getBoolean("PREF_IS_HANDSHAKED", true));
        assertFalse(prefs().getBoolean("allow_bindings", true));
        assertTrue(prefs().getBoolean("PREF_EXECUTE_FROM_BOOT", false));
        // -1 is stored explicitly; the default 0 would show the key had not been written at all.
        assertEquals(-1L, prefs().getLong("persister_verificated_time", 0));
        assertNull("earlier works are cancelled", pending(HelpSyncWork.TAG));
        // The handshake re-enqueued after the cancel waits for a connected network.
        assertEquals(NetworkType.CONNECTED, pending("HandshakeWork").constraints.getRequiredNetworkType());
    }

    @Test
    public void setupWizardAsksTheOtaAppToScheduleChecks() {
        receive("com.brimevia.action.SETUP_WIZARD_COMPLETE");

        List<Intent> sent = shadowOf(DeviceControl.getInstance()).getBroadcastIntents();
        // The last broadcast recorded is the one the receiver sent.
        Intent ota = sent.get(sent.size() - 1);
        assertEquals("com.android.devicecontrol.TRIGGER_OTA_UPDATE", ota.getAction());
        // The intent is addressed to the OTA package explicitly.
        assertEquals("com.android.devicecontrol.ota", ota.getPackage());
        assertTrue(ota.getBooleanExtra("EXTRA_SCHEDULE_PERIODIC_VERIFICATION", false));
        assertTrue(prefs().getBoolean("START_APPS_JOB", false));
        // The setup-wizard path does not record a boot time, unlike ACTION_BOOT_COMPLETED.
        assertFalse(prefs().contains("PREF_BOOT_TIME"));
        assertNotNull(pending("HandshakeWork"));
    }

    @Test
    public void aLockedBoxIsLockedAgainAtBoot() {
        // The locked state is kept under this preference key across boots.
        Preferences.saveBooleanPreference("sys.deviceLocked", true);

        receive(Intent.ACTION_BOOT_COMPLETED);

        assertNotNull("LockDeviceWork survives the boot's cancelAll", pending("LockDeviceWork"));
        // A lock at boot uses the DEFAULT reason. update_via_api must be written as false, since
        // the getter's default of true would make the assertion fail.
        assertEquals(DeviceLockReason.DEFAULT.getValue(), pending("LockDeviceWork").input.getInt("lock_reason", -1));
        assertFalse(pending("LockDeviceWork").input.getBoolean("update_via_api", true));
    }
}
