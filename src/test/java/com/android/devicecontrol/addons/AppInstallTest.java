/*
 * Drives app installation end to end under Robolectric. A fake backend serves an app list,
 * AppsUpdateWork runs, and the test builds RemoteAssistanceService from the intent the work
 * started it with, then waits for the batch report posted to the install-failures endpoint. The
 * shadowed installer session reports success on every commit, so only the downloads decide each
 * app's outcome. setUp resets process-wide statics before the backend and handshake start, and
 * tearDown destroys the service before stopping the backend. Each test then checks the report
 * text, the installer's uninstall record and the app's Repository row.
 */
package com.android.devicecontrol.addons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.os.Build;

import com.android.devicecontrol.database.AppEntity;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.services.RemoteAssistanceService;
import com.android.devicecontrol.utils.PackageManagerHelper;
import com.android.devicecontrol.works.AppsUpdateWork;
import com.android.devicecontrol.works.Works;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

/** AppsUpdateWork's list installed by the App add-on in RemoteAssistanceService, recorded and reported. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppInstallTest.InstallingSession.class)
public class AppInstallTest {

    /** The box's installer: a committed session reports success (Robolectric's reports no status). */
    @Implements(PackageInstaller.Session.class)
    public static class InstallingSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Sends the result synchronously through the receiver the code under test passed in, as
         * the platform would after an install finishes.
         */
        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            try {
                statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0,
                        new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS), null, null);
            } catch (IntentSender.SendIntentException e) {
                // Wrapping the checked exception fails the test outright instead of dropping the
                // status that the install is waiting on.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Robolectric's application for this test; Works, the package manager shadow and the installer
     * shadow are all reached through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null when a test fails before install() builds the service, hence the check in
     * tearDown.
     */
    private ServiceController<RemoteAssistanceService> service;

    @Before
    public void setUp() throws Exception {
        // Works is initialised against this test's application before anything else touches it.
        Works.init(app);
        // Pinned to R (API 30) so code that branches on the SDK level takes the Android 11 path,
        // the only one Hardware accepts.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        // Statics the process keeps, bound to an earlier test's application.
        ReflectionHelpers.setStaticField(Repository.class, "deviceControlDatabase", null);
        // Clearing the cached database handle and the registration flag lets the code under test
        // create them again for the current application.
        ReflectionHelpers.setStaticField(PackageManagerHelper.class, "receiverRegistered", false);
        // The fake backend must be listening before the handshake, which talks to it.
        Backend.start();
        Works.handshake();
    }

    @After
    public void tearDown() {
        // Destroying the service also removes the receivers it registered, as RuntimeReceiversTest
        // checks.
        if (service != null) {
            service.destroy();
        }
        Backend.stop();
    }

    /**
     * Builds one entry of the served list with versionCode "3" and fileSize -1. flags is pasted in
     * just before the closing brace, so it must be empty or start with a comma; for example, ",
     * \"uninstallPrevious\": true" adds that key.
     */
    private static String app(String id, String pkg, String file, String flags) {
        return "{\"id\": \"" + id + "\", \"packageName\": \"" + pkg + "\", \"versionCode\": \"3\", \"versionName\": "
                + "\"3.0\", \"apkPath\": \"http://127.0.0.1:8765/files/" + file + "\", \"fileSize\": -1" + flags + "}";
    }

    /** Runs AppsUpdateWork, then the service it starts, until the batch's report reaches the backend. */
    private String install(String... apps) throws Exception {
        // The entries are wrapped in appDataList, the key the served list sits under in every test
        // here.
        Backend.setData("apps", "{\"appDataList\": [" + String.join(",", apps) + "]}");
        // Enqueues the periodic request for 24 with false, then runs it at once by its name.
        AppsUpdateWork.enqueuePeriodicRequest(24, false);
        Works.run("AppsUpdateWork");
        // Works.started yields the intent the work used to start the service; it stays null until
        // that happens.
        Works.await(() -> Works.started(RemoteAssistanceService.class) != null);
        // Robolectric does not run a started service by itself, so the service is built from that
        // intent and given onCreate and onStartCommand with startId 1.
        service = Robolectric.buildService(RemoteAssistanceService.class,
                Works.started(RemoteAssistanceService.class)).create().startCommand(0, 1);
        // Per-app failures can reach the same endpoint before the batch report, so the wait is for
        // the summary body itself.
        Works.await(() -> report() != null);
        return report();
    }

    private static String report() {
        // Only the batch summary contains "Success: " or " Failed: ". Per-app bodies carry
        // "Download failed." instead, so this returns null until the summary arrives.
        return Backend.bodies("v1/failures/install").stream()
                .filter(body -> body.contains("Success: ") || body.contains(" Failed: ")).findFirst().orElse(null);
    }

    private static AppEntity row(String id) throws Exception {
        // Runs the lookup on a common-pool thread and blocks for its result, keeping the query off
        // the test's main thread; a failure surfaces as ExecutionException.
        return CompletableFuture.supplyAsync(() -> Repository.getInstance().getById(id)).get();
    }

    @Test
    public void newerVersionIsDownloadedInstalledOverThePreviousRecordedAndReported() throws Exception {
        // Version 1 is installed so the served version code 3 counts as newer.
        PackageInfo previous = new PackageInfo();
        previous.packageName = "com.example.player";
        previous.versionCode = 1;
        shadowOf(app.getPackageManager()).installPackage(previous);

        String report = install(app("a1", "com.example.player", "welcome.txt", ", \"uninstallPrevious\": true"));

        // A recorded uninstall status receiver for the package shows the old install was removed
        // because uninstallPrevious was set.
        assertNotNull(shadowOf(app.getPackageManager().getPackageInstaller())
                .getLastUninstalledStatusReceiver("com.example.player"));
        assertTrue(report, report.contains("Success: com.example.player"));
        AppEntity entity = row("a1");
        // The row keeps the served version code as the string "3".
        assertEquals("3", entity.getVersionCode());
        assertNotNull(entity.getInstallationDate());
    }

    @Test
    public void eachFailedDownloadIsReportedUnderItsOwnAppAndTheBatchOnceEveryAppHasAnOutcome() throws Exception {
        // Only a2's file is served; a1 and a3 point at files the backend does not have, so two
        // downloads fail around one success.
        String report = install(app("a1", "com.example.missing", "missing.apk", ""),
                app("a2", "com.example.player", "welcome.txt", ""), app("a3", "com.example.gone", "gone.apk", ""));
        // Three bodies in all: the two per-app failures plus the batch report, which may arrive
        // first.
        Works.await(() -> Backend.bodies("v1/failures/install").size() == 3);

        assertTrue(report, report.contains("Success: com.example.player"));
        // The backend's 400 for a missing file becomes the reason in the summary.
        assertTrue(report, report.contains("com.example.missing reason: error 400"));
        assertTrue(report, report.contains("com.example.gone reason: error 400"));
        List<String> failures = Backend.bodies("v1/failures/install");
        for (String app : new String[] {"a1 com.example.missing", "a3 com.example.gone"}) {
            // Each failure body carries the app's id and package name together with the download
            // message.
            assertTrue(failures.toString(), failures.stream()
                    .anyMatch(failure -> failure.contains(app) && failure.contains("Download failed.")));
        }
        // A failed download leaves no row, while the installed app gets one.
        assertNull(row("a1"));
        assertNotNull(row("a2"));
    }
}
