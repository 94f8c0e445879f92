/*
 * Checks which apps AppsUpdateWork hands to RemoteAssistanceService, given the packages installed
 * in Robolectric's package manager, the app list served by Backend and the AppEntity records in
 * Repository. setUp builds the in-memory WorkManager through Works, clears Repository's static
 * database, starts Backend and completes a handshake before any work runs. Each test installs
 * packages, builds JSON entries with remote, and calls queued. queued runs the work and turns the
 * started service's list into "package:uninstallPrevious" strings, so both the choice of apps and
 * their order are asserted.
 */
package com.android.devicecontrol.works;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;

import com.android.devicecontrol.database.AppEntity;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.services.RemoteAssistanceService;
import com.brimevia.services.newapiretrofit.models.AppData;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import backend.Backend;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** AppsUpdateWork's rules: what the backend's list and the installed packages make it install. */
@RunWith(RobolectricTestRunner.class)
public class AppsUpdateRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Works.init(app);
        // Clears the static database Repository keeps across tests, so records that an earlier
        // test inserted (as record does) cannot change which apps count as installed here.
        ReflectionHelpers.setStaticField(Repository.class, "deviceControlDatabase", null);
        Backend.start();
        Works.handshake();
    }

    @After
    public void tearDown() {
        Backend.stop();
    }

    private void installed(String pkg, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * One appDataList entry: versionCode is sent as a string, the APK lies on Backend's file
     * server, and launchDateTime is always 100 days ago. flags is appended raw, so it must start
     * with a comma, e.g. ", \"allowDowngrade\": true".
     */
    private static String remote(String id, String pkg, int versionCode, String flags) {
        return "{\"id\": \"" + id + "\", \"packageName\": \"" + pkg + "\", \"versionCode\": \"" + versionCode
                + "\", \"apkPath\": \"http://127.0.0.1:8765/files/" + pkg + ".apk\", \"fileSize\": -1, "
                + "\"launchDateTime\": \"" + DateTime.now().minusDays(100) + "\"" + flags + "}";
    }

    /** Runs AppsUpdateWork over the list; returns what it hands RemoteAssistanceService, "package:uninstallPrevious". */
    private List<String> queued(boolean updateOnly, String... apps) throws Exception {
        Backend.setData("apps", "{\"appDataList\": [" + String.join(",", apps) + "]}");
        // The interval is 24 hours; updateOnly becomes the run's update-only input.
        AppsUpdateWork.enqueuePeriodicRequest(24, updateOnly);
        Works.run("AppsUpdateWork");
        // The service is started from another thread, so this polls for up to 20 s instead of
        // asserting at once.
        Works.await(() -> Works.started(RemoteAssistanceService.class) != null);
        List<AppData> queued = Works.started(RemoteAssistanceService.class).getParcelableArrayListExtra("EXTRA_APK_URL");
        return queued.stream().map(a -> a.getPackageName() + ":" + a.isUninstallPrevious()).collect(Collectors.toList());
    }

    @Test
    public void updateOnlyRunQueuesHigherVersionsTestPackagesAndAllowedDowngradesOnly() throws Exception {
        // Installed versions: upd 1, test 2, same 2, old 3, down 3. The backend offers new at 1
        // and all the others at 2.
        installed("upd.app", 1);
        installed("test.app", 2);
        installed("same.app", 2);
        installed("old.app", 3);
        installed("down.app", 3);
        String keep = ", \"uninstallPrevious\": true";

        List<String> queued = queued(true,
                remote("n", "new.app", 1, keep),
                remote("u", "upd.app", 2, keep),
                remote("t", "test.app", 2, keep + ", \"allowTestPackage\": true"),
                remote("s", "same.app", 2, keep),
                remote("o", "old.app", 2, keep),
                remote("d", "down.app", 2, keep + ", \"allowDowngrade\": true"));

        // new.app is skipped because it is not installed and the run is update only. upd.app goes
        // from 1 to 2 and keeps uninstallPrevious. test.app has an equal version but is queued
        // through allowTestPackage. same.app (2 to 2) and old.app (3 to 2) are skipped. down.app
        // (3 to 2) is queued through allowDowngrade. Both test.app and down.app come out with
        // uninstallPrevious false, although every entry sent true.
        assertEquals(List.of("upd.app:true", "test.app:false", "down.app:false"), queued);
    }

    @Test
    public void sameVersionIsReplacedWhenLaunchedAfterItsInstallOrItsRecordIsAYearOld() throws Exception {
        installed("before.app", 2);
        installed("after.app", 2);
        installed("year.app", 2);
        // The records are written off the main thread, and get() blocks until all three exist,
        // before the work reads them.
        CompletableFuture.runAsync(() -> {
            record("b", "before.app", 101);
            record("a", "after.app", 99);
            record("y", "year.app", 365);
        }).get();
        String replace = ", \"replaceExisting\": true";

        List<String> queued = queued(false, remote("b", "before.app", 2, replace),
                remote("a", "after.app", 2, replace), remote("y", "year.app", 2, replace));

        // The backend launch is 100 days ago. before.app was recorded as installed 101 days ago,
        // so the launch came after the install and the app is replaced. after.app was installed 99
        // days ago, before the launch, so it is kept. year.app's 365-day-old record alone is
        // enough to replace it.
        assertEquals(List.of("before.app:false", "year.app:false"), queued);
    }

    /**
     * Every record carries version "2", equal to the installed and offered versions, so only
     * installationDate decides the outcome.
     */
    private static void record(String id, String pkg, int daysAgo) {
        AppEntity entity = new AppEntity();
        entity.setId(id);
        entity.setPackageName(pkg);
        entity.setVersionCode("2");
        entity.setInstallationDate(DateTime.now().minusDays(daysAgo).toString(ISODateTimeFormat.dateTime()));
        Repository.getInstance().insert(entity);
    }
}
