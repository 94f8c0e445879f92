/*
 * Drives three works against Backend, each enqueued through WorkUtils as the app does and run on
 * demand through Works. The maintenance test fixes Joda's clock with DateTimeUtils to place its
 * runs inside and then after the window. tearDown puts the system clock back before stopping
 * Backend, so no later test inherits the fixed time.
 */
package com.android.devicecontrol.works;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import androidx.work.Data;
import androidx.work.impl.model.WorkSpec;

import com.android.devicecontrol.R;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.services.RemoteAssistanceService;
import com.brimevia.services.newapiretrofit.models.AppData;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import backend.Backend;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The maintenance window (MaintenanceWork), self update (SelfUpdateWork) and app configs (AppsConfigsWork). */
@RunWith(RobolectricTestRunner.class)
public class MaintenanceAndUpdatesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Works.init(app);
        Backend.start();
        Works.handshake();
    }

    @After
    public void tearDown() {
        DateTimeUtils.setCurrentMillisSystem();
        Backend.stop();
    }

    @Test
    public void maintenanceWindowOpensPeriodicAppUpdatesAndClosesThem() {
        // The window's dates are of a past day while the runs happen today, so the assertions
        // expect only the time of day, 02:00 to 05:00, to matter.
        Data window = new Data.Builder().putString("EXTRA_M_START", "2024-01-01T02:00:00")
                .putString("EXTRA_M_END", "2024-01-01T05:00:00").putInt("EXTRA_INTERVAL", 24)
                .putBoolean("EXTRA_IS_UPDATE_ONLY", true).build();
        WorkUtils.enqueueRequestWithDataWithoutNetwork("MWork", window, MaintenanceWork.class);
        DateTime today = DateTime.now();

        // 03:00 falls inside the window. The run must enqueue periodic AppsUpdateWork every
        // EXTRA_INTERVAL hours, with EXTRA_IS_UPDATE_ONLY passed on as IS_UPDATE, and re-enqueue
        // MWork to check again 15 minutes later.
        DateTimeUtils.setCurrentMillisFixed(today.withTime(3, 0, 0, 0).getMillis());
        Works.run("MWork");
        WorkSpec updates = Works.pending("AppsUpdateWork");
        assertEquals(TimeUnit.HOURS.toMillis(24), updates.intervalDuration);
        assertTrue(updates.input.getBoolean("IS_UPDATE", false));
        assertEquals(TimeUnit.MINUTES.toMillis(15), Works.pending("MWork").initialDelay);

        // 06:00 is past the window's 05:00 end. The run must remove the periodic AppsUpdateWork
        // and still leave MWork enqueued for the next window.
        DateTimeUtils.setCurrentMillisFixed(today.withTime(6, 0, 0, 0).getMillis());
        Works.run("MWork");
        assertNull(Works.pending("AppsUpdateWork"));
        assertNotNull(Works.pending("MWork"));
    }

    @Test
    public void selfUpdateQueuesANewerDeviceControlAndANewerInstalledOtaApp() throws Exception {
        PackageInfo ota = new PackageInfo();
        // The installed OTA app takes its package name from the app's own resource, at version 1,
        // below the version 2 that Backend offers.
        ota.packageName = app.getString(R.string.update_app_package);
        ota.versionCode = 1;
        shadowOf(app.getPackageManager()).installPackage(ota);
        // The test expects deviceControl's 1300 to count as newer than the running app, so both
        // updates are queued, in the order dc then ota.
        Backend.setData("selfupdate", "{\"deviceControl\": " + update("dc", "1300") + ", \"ota\": " + update("ota", "2") + "}");

        WorkUtils.enqueuePeriodicRequest("SelfUpdateWork", SelfUpdateWork.class, 24, TimeUnit.HOURS);
        Works.run("SelfUpdateWork");
        Works.await(() -> Works.started(RemoteAssistanceService.class) != null);

        Intent start = Works.started(RemoteAssistanceService.class);
        assertEquals("SELF_UPDATE", start.getAction());
        List<AppData> apps = start.getParcelableArrayListExtra("EXTRA_APK_URL");
        assertEquals(Arrays.asList("dc", "ota"), apps.stream().map(AppData::getId).collect(Collectors.toList()));
    }

    /**
     * One self-update entry, whose versionName repeats versionCode. fileSize is -1, and the APK is
     * served by Backend's file server under the entry's id.
     */
    private static String update(String id, String versionCode) {
        return "{\"id\": \"" + id + "\", \"versionCode\": \"" + versionCode + "\", \"versionName\": \"" + versionCode
                + "\", \"apkPath\": \"http://127.0.0.1:8765/files/" + id + ".apk\", \"fileSize\": -1}";
    }

    @Test
    public void appsConfigsAreFetchedAndKeptForTheAidlService() throws Exception {
        WorkUtils.enqueuePeriodicRequest("AppsConfigsWork", AppsConfigsWork.class, 24, TimeUnit.HOURS);
        Works.run("AppsConfigsWork");
        // The configs are stored from another thread. The await ends as soon as
        // loadOfflineAppsConfigs stops returning null.
        Works.await(() -> Repository.getInstance().loadOfflineAppsConfigs() != null);

        assertTrue(Repository.getInstance().loadOfflineAppsConfigs().toString().contains("com.example.player"));
    }
}
