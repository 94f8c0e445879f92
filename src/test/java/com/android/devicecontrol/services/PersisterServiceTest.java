/*
 * Checks the binder interface that PersisterService gives a launcher, which answers its persistent
 * apps through a callback. Each test starts the Backend, handshakes, and sets the allow_bindings
 * flag, then binds the service in-process. The persistent helper turns the one-way callback into a
 * blocking result. A stored last-verification time, which lastVerifiedMinutesAgo sets in the past,
 * rules whether a call reaches the backend. A refused, disallowed or offline call answers null,
 * and the tests tell these cases apart by whether Backend.lastBody saw the request.
 */
package com.android.devicecontrol.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.utils.Preferences;
import com.android.devicecontrol.works.Works;
import com.brimevia.services.utils.PreferenceUtils;
import com.brimevia.wbcaidllibrary.aidl.AppData2;
import com.brimevia.wbcaidllibrary.aidl.ICallback;
import com.brimevia.wbcaidllibrary.aidl.IWBCRemoteServices;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** The launcher binds PersisterService for its persistent apps; bindings allowed, at most every 3 hours. */
@RunWith(RobolectricTestRunner.class)
public class PersisterServiceTest {

    /**
     * Proxy over the binder returned by onBind; every test calls the service only through it.
     */
    private IWBCRemoteServices persister;

    @Before
    public void setUp() throws Exception {
        // Works must be initialised before the handshake, and the Backend must be running for the
        // handshake to reach it.
        Works.init(DeviceControl.getInstance());
        Backend.start();
        Works.handshake();
        // Every test starts allowed; the refusal test turns the flag off again.
        PreferenceUtils.saveBoolean(DeviceControl.getInstance(), "allow_bindings", true);
        Intent bind = new Intent();
        // asInterface on an in-process binder yields the service's own stub, so callbacks can
        // arrive without any IPC.
        persister = IWBCRemoteServices.Stub.asInterface(
                Robolectric.buildService(PersisterService.class, bind).create().get().onBind(bind));
    }

    @After
    public void tearDown() {
        Backend.stop();
        Works.close();
    }

    /**
     * Blocks until onResult2 completes the future. A null list completes it with null, which is
     * how refusals show up. No callback within 20 seconds makes get throw TimeoutException and
     * fails the test.
     */
    private List<AppData2> persistent() throws Exception {
        CompletableFuture<List<AppData2>> answer = new CompletableFuture<>();
        persister.getPersistentPackage2(new ICallback.Stub() {
            @Override
            public void onResult2(List<AppData2> apps) {
                answer.complete(apps);
            }
        });
        return answer.get(20, TimeUnit.SECONDS);
    }

    /**
     * Backdates the last verification, for example 179 minutes gives now minus 10,740,000 ms.
     */
    private static void lastVerifiedMinutesAgo(long minutes) {
        Preferences.saveLongPreference("persister_verificated_time",
                System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(minutes));
    }

    @Test
    public void persistentAppsComeFromTheBackend() throws Exception {
        AppData2 app = persistent().get(0);

        assertEquals("com.example.launcher", app.getPackageName());
        assertEquals("activity", app.getlaunchType());
        assertEquals("com.example.launcher/.MainActivity", app.getlaunchParameter());
    }

    @Test
    public void notAllowedAnswersNullWithoutAskingTheBackend() throws Exception {
        PreferenceUtils.saveBoolean(DeviceControl.getInstance(), "allow_bindings", false);

        assertNull(persistent());
        // No recorded body shows the refusal happened before any request reached the backend.
        assertNull(Backend.lastBody("v1/apps/persistent"));
    }

    @Test
    public void anotherCallIsRefusedUntilThreeWholeHoursHavePassed() throws Exception {
        // 179 minutes is under three hours and is refused. At 180 the call goes through, and the
        // call right after it is refused again.
        lastVerifiedMinutesAgo(179);
        assertNull(persistent());

        lastVerifiedMinutesAgo(180);
        assertNotNull(persistent());
        assertNull("this call restarted the wait", persistent());
    }

    @Test
    public void offlineAnswersNullAndStillStartsTheWait() throws Exception {
        ConnectivityManager connectivity =
                (ConnectivityManager) DeviceControl.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the test can restore the same network after simulating offline.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertNull(persistent());

        // Back online, the call is still refused because the offline attempt recorded the time.
        // The backend never saw a request.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        assertNull(persistent());
        assertNull(Backend.lastBody("v1/apps/persistent"));
    }
}
