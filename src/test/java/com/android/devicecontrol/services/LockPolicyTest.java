/*
 * Covers the lock flow across LockDeviceWork, CheckLockStatusWork, RemoteAssistanceService,
 * MonitorConnectivityService and ConnectivityProvider. The Works helper runs queued works one by
 * one, and the Backend stub serves and records the v1/lock exchange. setUp pins the SDK to R,
 * resets the provider and monitor statics, then initialises Works, starts the backend and
 * handshakes. Lock state is read back from the sys.deviceLocked and lock_reason prefs, the
 * key_events_disabled global setting and the activities started. Whatever service a test builds is
 * kept in a field so tearDown destroys it before the backend stops.
 */
package com.android.devicecontrol.services;

import static com.android.devicecontrol.works.Works.await;
import static com.android.devicecontrol.works.Works.pending;
import static com.android.devicecontrol.works.Works.prefs;
import static com.android.devicecontrol.works.Works.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import androidx.work.Data;
import androidx.work.impl.model.WorkSpec;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.remoteassistance.model.command.DeviceLockReason;
import com.android.devicecontrol.ui.lockScreen.DeviceLockedActivity;
import com.android.devicecontrol.utils.ConnectivityProvider;
import com.android.devicecontrol.utils.Utils;
import com.android.devicecontrol.works.CheckConnectivtyWork;
import com.android.devicecontrol.works.CheckLockStatusWork;
import com.android.devicecontrol.works.LockDeviceWork;
import com.android.devicecontrol.works.WorkUtils;
import com.android.devicecontrol.works.Works;
import com.brimevia.services.newapiretrofit.models.BootstrapData;
import com.brimevia.services.utils.GsonInstance;
import com.brimevia.services.utils.PreferenceUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import backend.Backend;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The lock policy on the service side and the connectivity monitor, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class LockPolicyTest {

    private final DeviceControl app = DeviceControl.getInstance();
    private final ConnectivityManager connectivity =
            (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * Set by each test that builds a service and null otherwise; tearDown destroys it when set.
     */
    private ServiceController<?> service;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        // Process-wide singletons: a new one watches this test's ConnectivityManager.
        ReflectionHelpers.setStaticField(ConnectivityProvider.class, "instance", null);
        // Reset together with the provider so each test begins with the monitor marked inactive.
        ReflectionHelpers.setStaticField(MonitorConnectivityService.class, "isActive", false);
        Works.init(app);
        Backend.start();
        Works.handshake();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        Backend.stop();
        Works.close();
    }

    private static boolean locked() {
        // Reads false when the key is absent, so a fresh box counts as unlocked.
        return prefs().getBoolean("sys.deviceLocked", false);
    }

    @Test
    public void lockWorkLocksShowsTheLockScreenAndTellsTheBackendThenTheLockScreensUnlockAsksTheBackend()
            throws Exception {
        // The lock work runs with reporting on and reason USB debug; running it starts
        // RemoteAssistanceService, which is then built from that same started intent so the lock
        // is carried out.
        WorkUtils.enqueueRequestWithData(LockDeviceWork.TAG, new Data.Builder().putBoolean("update_via_api", true)
                .putInt("lock_reason", DeviceLockReason.USB_DEBUG_ENABLED.getValue()).build(), LockDeviceWork.class);
        Works.run(LockDeviceWork.TAG);
        service = Robolectric.buildService(RemoteAssistanceService.class, started(RemoteAssistanceService.class))
                .create().startCommand(0, 1);
        // The report to v1/lock is sent asynchronously, so the asserts wait for its body to be
        // recorded.
        await(() -> Backend.lastBody("v1/lock") != null);

        assertTrue(locked());
        assertEquals(DeviceLockReason.USB_DEBUG_ENABLED.getValue(), prefs().getInt("lock_reason", -1));
        assertTrue(JsonParser.parseString(Backend.lastBody("v1/lock")).getAsJsonObject().get("isLocked").getAsBoolean());
        assertEquals(DeviceLockedActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Locking disables key events through the global setting and opens DeviceLockedActivity.
        assertEquals(1, Settings.Global.getInt(app.getContentResolver(), "key_events_disabled"));

        // The operator unlocks the box on the backend; the lock screen's PIN unlock asks it.
        Backend.setData("lock", "{\"isLocked\": false}");
        Utils.sendBroadCast(app, new Intent("com.android.devicecontrol.action.UNLOCK_DEVICE"));
        // The service handles the unlock and then stops itself, so its stop is the signal that the
        // unlock is complete.
        await(() -> shadowOf((RemoteAssistanceService) service.get()).isStoppedBySelf());

        assertFalse(locked());
        assertEquals(0, Settings.Global.getInt(app.getContentResolver(), "key_events_disabled"));
        // Unlocking enables key events again and returns to the home screen.
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void aRunningServiceGetsTheWorksAsBroadcastsAndABackendLockIsNotSentBack() throws Exception {
        service = Robolectric.buildService(RemoteAssistanceService.class).create();
        // Listing RemoteAssistanceService as running in ActivityManager makes the works send
        // broadcasts to it instead of starting it.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, RemoteAssistanceService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(running));
        Backend.setData("lock", "{\"isLocked\": true}");

        WorkUtils.enqueueRequest(CheckLockStatusWork.TAG, CheckLockStatusWork.class);
        Works.run(CheckLockStatusWork.TAG);
        await(() -> locked());
        // The lock learned from the backend is applied, but the recorded v1/lock body stays empty,
        // which this test reads as no lock report going back.
        assertTrue("a lock from the backend is not sent back", Backend.lastBody("v1/lock").isEmpty());

        WorkUtils.enqueueRequestWithData(LockDeviceWork.TAG, new Data.Builder().putBoolean("update_via_api", true)
                .putInt("lock_reason", DeviceLockReason.ROOTED.getValue()).build(), LockDeviceWork.class);
        Works.run(LockDeviceWork.TAG);
        // A work that asks for reporting does post to v1/lock, and its reason replaces the stored
        // one.
        await(() -> !Backend.lastBody("v1/lock").isEmpty());
        assertEquals(DeviceLockReason.ROOTED.getValue(), prefs().getInt("lock_reason", -1));
    }

    @Test
    public void monitorLocksAfterTheGracePeriodOfflineAndResendsAnUnsentLockOnline() throws Exception {
        JsonObject bootstrap = JsonParser.parseString(
                Files.readString(Paths.get("stubs/backend/data/bootstrap.json"))).getAsJsonObject();
        // A cached bootstrap with disconnect.lock on, which the offline path needs before it
        // schedules a grace lock.
        bootstrap.getAsJsonObject("configs").getAsJsonObject("disconnect").addProperty("lock", true);
        PreferenceUtils.saveInPreferences(app, "PREF_BOOTSTRAP",
                GsonInstance.getInstance().getGson().fromJson(bootstrap, BootstrapData.class));
        // As the Help & Support screen starts it.
        WorkUtils.enqueueRequestWithoutNetwork(CheckConnectivtyWork.TAG, CheckConnectivtyWork.class);
        Works.run(CheckConnectivtyWork.TAG);
        // Running the connectivity check reschedules it 15 minutes out and starts the monitor
        // service, which is built here from that started intent.
        assertEquals(TimeUnit.MINUTES.toMillis(15), pending(CheckConnectivtyWork.TAG).initialDelay);
        service = Robolectric.buildService(MonitorConnectivityService.class, started(MonitorConnectivityService.class))
                .create().startCommand(0, 1);
        // The first registered network callback is taken as the monitor's and driven by hand
        // instead of changing the network.
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        Network network = connectivity.getActiveNetwork();

        callback.onLost(network);
        // The callback's work is posted to the main looper, so the looper is idled before the
        // works are read.
        shadowOf(Looper.getMainLooper()).idle();
        WorkSpec graceLock = pending(LockDeviceWork.TAG);
        assertEquals(TimeUnit.DAYS.toMillis(7), graceLock.initialDelay);
        callback.onLost(network);
        shadowOf(Looper.getMainLooper()).idle();
        // A second loss keeps the same pending lock id, so repeated losses do not restart the 7
        // day countdown.
        assertEquals("scheduled once while offline", graceLock.id, pending(LockDeviceWork.TAG).id);

        // Locked while offline: the backend has not heard of it.
        prefs().edit().putBoolean("sys.deviceLocked", true).putBoolean("update_lock_api", true)
                .putInt("lock_reason", DeviceLockReason.ROOTED.getValue()).apply();
        // A capabilities change that includes VALIDATED counts as back online; with the lock still
        // marked unsent in prefs, the monitor is expected to queue a lock that reports it with the
        // stored reason.
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(network, validated);
        callback.onCapabilitiesChanged(network, validated);
        // Polls until the pending lock work under that tag has no delay, instead of the 7 day
        // grace lock.
        await(() -> pending(LockDeviceWork.TAG).initialDelay == 0);

        WorkSpec relock = pending(LockDeviceWork.TAG);
        assertTrue(relock.input.getBoolean("update_via_api", false));
        assertEquals(DeviceLockReason.ROOTED.getValue(), relock.input.getInt("lock_reason", -1));
    }

    @Test
    public void monitorSchedulesNoLockOfflineWhenTheCachedBootstrapHasNoConfigs() throws Exception {
        // An empty BootstrapData has no configs, so the offline path finds no disconnect config to
        // read.
        PreferenceUtils.saveInPreferences(app, "PREF_BOOTSTRAP", new BootstrapData());
        service = Robolectric.buildService(MonitorConnectivityService.class).create().startCommand(0, 1);

        // What the callback throws on the main thread.
        List<Throwable> errors = new ArrayList<>();
        // RxJava errors that reach the global handler are collected in the list, and the handler
        // is reset in finally even if the loss throws.
        RxJavaPlugins.setErrorHandler(errors::add);
        try {
            shadowOf(connectivity).getNetworkCallbacks().iterator().next().onLost(connectivity.getActiveNetwork());
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            RxJavaPlugins.reset();
        }
        // No error and no lock: a bootstrap without configs schedules no grace lock.
        assertEquals(List.of(), errors);
        assertNull(pending(LockDeviceWork.TAG));
    }

    @Test
    public void validationTellsNoNetworkNoInternetServerDownAndValid() throws Exception {
        // Each validation outcome is recorded by name, in the order the provider reports it.
        List<String> results = new ArrayList<>();
        ConnectivityProvider.INetworkCallback record = new ConnectivityProvider.INetworkCallback() {
            @Override
            public void onValidAndConnected(boolean isStateChanged) {
                results.add("valid");
            }

            @Override
            public void onConnectedNoInternet() {
                results.add("no internet");
            }

            @Override
            public void onServerNotReachable() {
                results.add("server down");
            }

            @Override
            public void onNoInternet() {
                results.add("offline");
            }
        };
        ConnectivityProvider provider = ConnectivityProvider.getInstance(app);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // The active network starts with capabilities lacking VALIDATED, which the provider
        // reports as connected without internet.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

        // The trampoline scheduler runs the check on the calling thread, and each await makes sure
        // one answer is in before the next state is set.
        provider.validateConnections(Schedulers.trampoline(), record);
        await(() -> results.size() == 1);
        // With VALIDATED and the backend up the answer is valid, with the backend stopped it is
        // server down, and with no active network it is offline.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        provider.validateConnections(Schedulers.trampoline(), record);
        await(() -> results.size() == 2);
        Backend.stop();
        provider.validateConnections(Schedulers.trampoline(), record);
        await(() -> results.size() == 3);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        provider.validateConnections(Schedulers.trampoline(), record);

        // The last call is not awaited, so this assert relies on the offline answer arriving
        // before validateConnections returns.
        assertEquals(List.of("no internet", "valid", "server down", "offline"), results);
    }
}
