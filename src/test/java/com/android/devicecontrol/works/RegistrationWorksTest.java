/*
 * Runs HandshakeWork, DeviceControlUpdateWork and GetPermissionsWork through Works against
 * Backend. Each answer arrives on another thread, so every test awaits its visible effect before
 * asserting: a follow-up work, a request body recorded by Backend, or a stored preference. The
 * version report and the permissions fetch first complete a handshake through Works.handshake, as
 * on the box. tearDown stops Backend and calls Works.close, so later test classes get the
 * application's WorkManager back.
 */
package com.android.devicecontrol.works;

import static com.android.devicecontrol.works.Works.await;
import static com.android.devicecontrol.works.Works.pending;
import static com.android.devicecontrol.works.Works.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.android.devicecontrol.DeviceControl;
import com.brimevia.services.newapiretrofit.WBCRetroService2;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The handshake, the version report and the permissions fetch, each from its work against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationWorksTest {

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

    @Test
    public void handshakeStoresTheSessionAndRunsTheSync() throws Exception {
        WorkUtils.enqueueRequest(HandshakeWork.TAG, HandshakeWork.class);
        Works.run(HandshakeWork.TAG);
        // HelpSyncWork being enqueued marks that the handshake answer has been handled, so the
        // stored values below can be read.
        await(() -> pending(HelpSyncWork.TAG) != null);

        // The request Backend last saw on v1/handshake must carry this Serial-Number header.
        assertEquals("0123456789ABCDEF", Backend.lastHeader("v1/handshake", "Serial-Number"));
        assertTrue(prefs().getBoolean("PREF_IS_HANDSHAKED", false));
        assertEquals(200, prefs().getInt("PREF_HANDSHAKE_CODE", 0));
        assertNotNull(WBCRetroService2.getHanshakeId(DeviceControl.getInstance()));
        // HelpSyncWork is only enqueued here, not run, so the flag checked here was set by the
        // handshake handling itself.
        assertTrue("the sync reschedules every config", prefs().getBoolean("PREF_SCHEDULE_CONFIGS", false));
    }

    @Test
    public void versionReportSendsThisAppsVersionAndTheSystemBuild() throws Exception {
        Works.handshake();
        DeviceControlUpdateWork.enqueueRequest(0);
        Works.run(DeviceControlUpdateWork.TAG);
        // The body is recorded when Backend receives it, so waiting for it is enough before
        // parsing.
        await(() -> Backend.lastBody("v1/devicecontrol") != null);

        JsonObject sent = JsonParser.parseString(Backend.lastBody("v1/devicecontrol")).getAsJsonObject();
        assertEquals("2.0.78.0", sent.get("version").getAsString());
        assertEquals("com.android.devicecontrol", sent.get("packageName").getAsString());
        assertEquals("RP1A.201005.004 release-keys", sent.get("buildNumber").getAsString());
    }

    @Test
    public void permissionsFetchStoresThem() throws Exception {
        Works.handshake();
        WorkUtils.enqueueRequest(GetPermissionsWork.TAG, GetPermissionsWork.class);
        Works.run(GetPermissionsWork.TAG);
        // The preference only exists once the permissions answer has been written, so its presence
        // ends the wait.
        await(() -> prefs().contains("permissions"));

        assertTrue(prefs().getString("permissions", "").contains("android.permission.ACCESS_FINE_LOCATION"));
    }
}
