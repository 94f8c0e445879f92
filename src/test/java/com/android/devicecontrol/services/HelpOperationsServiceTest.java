/*
 * Drives the bootstrap sync through the Works helper. setUp initialises Works and starts the
 * Backend stub; each test then arranges prefs, settings or bootstrap data, calls Works.sync, and
 * inspects the pending WorkSpecs by name, the stored prefs and the services started. Bootstrap
 * variants are built from the stub's bootstrap.json with only the named configs changed. They are
 * served by the backend, or cached in PREF_BOOTSTRAP for the offline case. tearDown stops the
 * backend, then closes Works.
 */
package com.android.devicecontrol.services;

import static com.android.devicecontrol.works.Works.pending;
import static com.android.devicecontrol.works.Works.prefs;
import static com.android.devicecontrol.works.Works.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;

import androidx.work.impl.model.WorkSpec;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.remoteassistance.model.command.DeviceLockReason;
import com.android.devicecontrol.works.HelpSyncWork;
import com.android.devicecontrol.works.Works;
import com.brimevia.services.newapiretrofit.models.BootstrapData;
import com.brimevia.services.utils.GsonInstance;
import com.brimevia.services.utils.PreferenceUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** The bootstrap sync online and offline, then HelpOperationsService's lock and schedule decisions. */
@RunWith(RobolectricTestRunner.class)
public class HelpOperationsServiceTest {

    @Before
    public void setUp() throws Exception {
        Works.init(DeviceControl.getInstance());
        Backend.start();
    }

    @After
    public void tearDown() {
        Backend.stop();
        Works.close();
    }

    /** The backend's bootstrap with its configs changed. */
    private static String bootstrap(Consumer<JsonObject> configs) throws Exception {
        // The relative path is resolved against the working directory; the consumer edits the
        // configs object in place before it is serialised back to a string.
        JsonObject bootstrap = JsonParser.parseString(
                Files.readString(Paths.get("stubs/backend/data/bootstrap.json"))).getAsJsonObject();
        configs.accept(bootstrap.getAsJsonObject("configs"));
        return bootstrap.toString();
    }

    /** A handshaked box whose next sync reschedules every config, as after boot. */
    private static void afterBoot() throws Exception {
        // apply updates the in-memory prefs at once, so the two flags are already visible to the
        // sync that follows.
        Works.handshake();
        prefs().edit().putBoolean("PREF_SCHEDULE_CONFIGS", true).putBoolean("PREF_EXECUTE_FROM_BOOT", true).apply();
    }

    @Test
    public void onlineSyncSchedulesWhatTheBootstrapAsks() throws Exception {
        afterBoot();
        Works.sync();

        // Each listed work must be pending by name; the name is the assert message, so a failure
        // names the missing work.
        for (String name : new String[] {"RegisterPushServicesWork", "GetPermissionsWork", "DeviceControlUpdateWork",
                "SelfUpdateWork", "AppsConfigsWork", "MWork", "CheckLockStatusWork", "StoreChannelsWork",
                "BulkActionWork"}) {
            assertNotNull(name, pending(name));
        }
        assertNull("updates wait for the maintenance window", pending("AppsUpdateWork"));
        assertNull(pending("LockDeviceWork"));
        // The status work is periodic, so its interval rather than an initial delay holds the 30
        // minutes; this test changes no config, so the value comes from the stub's bootstrap.
        assertEquals(TimeUnit.MINUTES.toMillis(30), pending("GetStatusInfoWork").intervalDuration);
        // After a successful online sync the next help sync is set a day out.
        assertEquals(TimeUnit.DAYS.toMillis(1), pending(HelpSyncWork.TAG).initialDelay);
        assertTrue(prefs().contains("PREF_BOOTSTRAP"));
        // The sync clears the schedule flag, so a later sync reschedules everything only if a test
        // sets it again, as disabledConfigsCancelTheirWorks does.
        assertFalse(prefs().getBoolean("PREF_SCHEDULE_CONFIGS", true));
        assertTrue("socket opened for the boot's time window",
                started(RemoteAssistanceService.class).getBooleanExtra("EXTRA_TIME_WINDOW", false));
        assertEquals("ACTION_POOLING", started(GetStatusInfoService.class).getAction());
    }

    @Test
    public void offlineSyncSchedulesTheGracePeriodLockFromTheCacheAndRetriesSoon() throws Exception {
        // The cached bootstrap has disconnect.lock on, and clearing the active network makes the
        // sync take the offline path that reads this cache.
        PreferenceUtils.saveInPreferences(DeviceControl.getInstance(), "PREF_BOOTSTRAP", GsonInstance.getInstance()
                .getGson().fromJson(bootstrap(c -> c.getAsJsonObject("disconnect").addProperty("lock", true)),
                        BootstrapData.class));
        shadowOf((ConnectivityManager) DeviceControl.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        Works.sync();

        WorkSpec lock = pending("LockDeviceWork");
        assertEquals(DeviceLockReason.GRACE_PERIOD.getValue(), lock.input.getInt("lock_reason", -1));
        // Offline, the lock waits out the 7 day grace period and the help sync retries in 15
        // minutes, far sooner than the online day.
        assertEquals("grace period of 7 days", TimeUnit.DAYS.toMillis(7), lock.initialDelay);
        assertEquals("next check", TimeUnit.MINUTES.toMillis(15), pending(HelpSyncWork.TAG).initialDelay);
    }

    @Test
    public void syncWithoutAReplyFromTheBackendRetriesLater() throws Exception {
        afterBoot();
        // Stopping the backend after the handshake leaves the sync with no reply and no cached
        // bootstrap; the retry then comes in 4 hours, between the offline 15 minutes and the
        // online day.
        Backend.stop();
        Works.sync();

        assertEquals("no bootstrap cached yet", TimeUnit.HOURS.toMillis(4), pending(HelpSyncWork.TAG).initialDelay);
    }

    @Test
    public void developerModeOutranksUsbDebugAndLocksAfterTheLockInterval() throws Exception {
        // Both developer options and USB debugging are on, and the bootstrap locks on both, so the
        // sync has to pick one reason.
        for (String setting : new String[] {Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, Settings.Global.ADB_ENABLED}) {
            Settings.Secure.putInt(DeviceControl.getInstance().getContentResolver(), setting, 1);
        }
        Backend.setData("bootstrap", bootstrap(c -> {
            c.getAsJsonObject("lock").addProperty("developerMode", true);
            c.getAsJsonObject("lock").addProperty("usbDebug", true);
        }));
        afterBoot();
        Works.sync();

        WorkSpec lock = pending("LockDeviceWork");
        // Developer mode wins over USB debug; the lock reports to the backend, waits the 60 minute
        // lock interval, and no lock status check is left pending.
        assertEquals(DeviceLockReason.DEVELOPER_MODE_ENABLED.getValue(), lock.input.getInt("lock_reason", -1));
        assertTrue(lock.input.getBoolean("update_via_api", false));
        assertEquals(TimeUnit.MINUTES.toMillis(60), lock.initialDelay);
        assertNull(pending("CheckLockStatusWork"));
    }

    @Test
    public void disabledConfigsCancelTheirWorks() throws Exception {
        // A first sync schedules everything. The served bootstrap then turns apps off, drops lock
        // and sets the status interval to 0. The flag has to be set again because the first sync
        // cleared it.
        afterBoot();
        Works.sync();
        Backend.setData("bootstrap", bootstrap(c -> {
            c.getAsJsonObject("apps").addProperty("enabled", false);
            c.remove("lock");
            c.getAsJsonObject("status").addProperty("interval", 0);
        }));
        prefs().edit().putBoolean("PREF_SCHEDULE_CONFIGS", true).apply();
        Works.sync();

        // A zero status interval cancels the status work, just as a disabled or missing config
        // cancels its works.
        for (String name : new String[] {"SelfUpdateWork", "AppsConfigsWork", "GetPermissionsWork", "MWork",
                "AppsUpdateWork", "CheckLockStatusWork", "LockDeviceWork", "GetStatusInfoWork"}) {
            assertNull(name, pending(name));
        }
    }

    @Test
    public void aLaterSyncWithAnotherStatusIntervalReschedulesTheStatus() throws Exception {
        afterBoot();
        Works.sync();
        // PREF_SCHEDULE_CONFIGS is not set again here, yet the asserts expect the changed interval
        // alone to turn the 30 minute periodic status work into a 60 minute one.
        Backend.setData("bootstrap", bootstrap(c -> c.getAsJsonObject("status").addProperty("interval", 60)));
        Works.sync();

        assertEquals(TimeUnit.MINUTES.toMillis(60), pending("GetStatusInfoWork").intervalDuration);
    }
}
