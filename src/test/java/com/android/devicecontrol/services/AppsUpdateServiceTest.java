/*
 * Exercises the bound AppsUpdateService end to end: a check asks the backend for apps, and the
 * count comes back through onUpdateResult. Apps to install go to the App add-on in
 * RemoteAssistanceService, and each installer result returns through a start intent that the test
 * feeds back to the bound service as progress or an error. Every callback is appended to answers
 * in arrival order, so each test compares the whole sequence. The shadowed session commits with
 * whatever static status the test sets first. setUp resets the same statics as AppInstallTest, so
 * the database and receivers belong to this test's application.
 */
package com.android.devicecontrol.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.os.Build;

import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.utils.PackageManagerHelper;
import com.android.devicecontrol.works.Works;
import com.brimevia.wbcotalibrary.aidl.IResponseUpdateCallback;
import com.brimevia.wbcotalibrary.aidl.IWBCAppUpdatesService;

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

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An operator's app binds AppsUpdateService, which sends the apps to install to the App add-on; each
 * install's result comes back from PackageManagerHelper as progress.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppsUpdateServiceTest.InstallingSession.class)
public class AppsUpdateServiceTest {

    /** The box's installer: a committed session reports {@link #status} (Robolectric's reports none). */
    @Implements(PackageInstaller.Session.class)
    public static class InstallingSession extends ShadowPackageInstaller.ShadowSession {
        /**
         * Static because Robolectric creates the shadow instances itself; it must be set before
         * anything commits.
         */
        static int status;

        @Implementation
        @Override
        protected void commit(IntentSender statusReceiver) {
            try {
                // Relays the chosen status, so STATUS_FAILURE takes the error path.
                statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0,
                        new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null);
            } catch (IntentSender.SendIntentException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Callbacks may arrive on binder or worker threads while the test reads the list, which
     * CopyOnWriteArrayList allows.
     */
    private final List<String> answers = new CopyOnWriteArrayList<>();
    /**
     * The same instance later gets the start command, so bound calls and started calls share its
     * state.
     */
    private AppsUpdateService service;
    private IWBCAppUpdatesService updates;
    /**
     * Kept so tearDown can destroy it and drop its receivers; it stays null in tests that never
     * install.
     */
    private ServiceController<RemoteAssistanceService> remoteAssistance;

    @Before
    public void setUp() throws Exception {
        Works.init(app);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        // Statics the process keeps, bound to an earlier test's application.
        ReflectionHelpers.setStaticField(Repository.class, "deviceControlDatabase", null);
        ReflectionHelpers.setStaticField(PackageManagerHelper.class, "receiverRegistered", false);
        Backend.start();
        Intent bind = new Intent();
        service = Robolectric.buildService(AppsUpdateService.class, bind).create().get();
        updates = IWBCAppUpdatesService.Stub.asInterface(service.onBind(bind));
    }

    @After
    public void tearDown() {
        if (remoteAssistance != null) {
            remoteAssistance.destroy();
        }
        Backend.stop();
        Works.close();
    }

    /**
     * Waits only for the first answer and returns the live list, so answers arriving later still
     * show up in it.
     */
    private List<String> check() throws Exception {
        updates.checkAppsToUpdate(new IResponseUpdateCallback.Stub() {
            @Override
            public void onUpdateResult(int count) {
                answers.add("result " + count);
            }

            @Override
            public void onError(String message, int code) {
                answers.add("error " + code + " " + message);
            }

            @Override
            public void onProgress(int installed) {
                answers.add("progress " + installed);
            }
        });
        Works.await(() -> !answers.isEmpty());
        return answers;
    }

    /** Checks with one app served, then hands the installer's result to the bound service as Android would. */
    private List<String> checkAndInstall(int status) throws Exception {
        // Set before anything is served or installed, so the commit sees it.
        InstallingSession.status = status;
        Backend.setData("apps", "{\"appDataList\": [{\"id\": \"a1\", \"packageName\": \"com.example.player\","
                + " \"versionCode\": \"3\", \"apkPath\": \"http://127.0.0.1:8765/files/welcome.txt\", \"fileSize\": -1}]}");
        Works.handshake();
        // Created so the App add-on exists to receive the apps the check sends for installation.
        remoteAssistance = Robolectric.buildService(RemoteAssistanceService.class).create();
        check();
        // The installer's result comes back as a start of AppsUpdateService. Robolectric only
        // records that start, so the intent is passed to the bound instance.
        Works.await(() -> Works.started(AppsUpdateService.class) != null);
        service.onStartCommand(Works.started(AppsUpdateService.class), 0, 1);
        return answers;
    }

    @Test
    public void appsSentToInstallationAreCountedThenEachInstallIsProgress() throws Exception {
        // The count of apps sent comes first, then one progress entry per successful install.
        assertEquals(List.of("result 1", "progress 1"), checkAndInstall(PackageInstaller.STATUS_SUCCESS));
    }

    @Test
    public void failedInstallationIsAnError() throws Exception {
        // A failed install reports code 0 with a fixed message instead of progress.
        assertEquals(List.of("result 1", "error 0 Installation error"), checkAndInstall(PackageInstaller.STATUS_FAILURE));
    }

    @Test
    public void backendErrorReachesTheCallerWithItsTitleAndStatus() throws Exception {
        // Without a handshake the backend refuses, and nothing follows the error.
        assertEquals(List.of("error 401 Unauthorized"), check());
    }

    @Test
    public void noListOrAnOlderVersionOfAnInstalledAppIsNothingToUpdate() throws Exception {
        Works.handshake();
        // "{}" has no appDataList, which still counts as zero apps rather than an error.
        Backend.setData("apps", "{}");
        assertEquals(List.of("result 0"), check());

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.player";
        // The installed version 4 is above the served 3, so the app is not counted.
        installed.versionCode = 4;
        shadowOf(app.getPackageManager()).installPackage(installed);
        Backend.setData("apps", "{\"appDataList\": [{\"id\": \"a1\", \"packageName\": \"com.example.player\","
                + " \"versionCode\": \"3\", \"apkPath\": \"http://127.0.0.1:8765/files/welcome.txt\"}]}");
        // check() returns the shared list, so the earlier answer must be removed first.
        answers.clear();
        assertEquals(List.of("result 0"), check());
    }

    @Test
    public void offlineCheckIsTheNullError() throws Exception {
        // Offline, the check fails with code 0 and the null-response message.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(List.of("error 0 Error is null from API"), check());
    }
}
