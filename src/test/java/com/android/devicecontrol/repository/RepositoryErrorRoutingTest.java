/*
 * Steers Repository.processInvalidError down each of its routes by changing what the fake backend
 * serves, then reads the outcome from pending work and preferences. TERMS supplies the
 * authorisation flag and token lifetime, while its fixed grace period and timeout feed the delays
 * asserted below. Work runs through Works' enqueue-and-run helpers, which need the backend started
 * after Works.init and stopped before Works.close.
 */
package com.android.devicecontrol.repository;

import static com.android.devicecontrol.works.Works.await;
import static com.android.devicecontrol.works.Works.pending;
import static com.android.devicecontrol.works.Works.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import androidx.work.impl.model.WorkSpec;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.remoteassistance.model.command.DeviceLockReason;
import com.android.devicecontrol.works.HandshakeWork;
import com.android.devicecontrol.works.HelpSyncWork;
import com.android.devicecontrol.works.WorkUtils;
import com.android.devicecontrol.works.Works;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

/** Repository.processInvalidError's routes: 401 on the handshake, no reply, 403 (refresh), other errors (handshake). */
@RunWith(RobolectricTestRunner.class)
public class RepositoryErrorRoutingTest {

    /**
     * For example, String.format(TERMS, false, 3600) gives an unauthorised answer. gracePeriod 3
     * and timeout 15 become the 3-day lock delay and 15-minute retry checked in the first test.
     */
    private static final String TERMS = "{\"authorized\": %s, \"token_type\": \"Bearer\", \"expires_in\": %d,"
            + " \"refresh_expires_in\": 86400, \"gracePeriod\": 3, \"lock\": true, \"timeout\": 15}";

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

    /**
     * The work is enqueued through the app's own helper so its real constraints apply, then run
     * immediately by tag.
     */
    private static void runHandshakeWork() {
        WorkUtils.enqueueRequest(HandshakeWork.TAG, HandshakeWork.class);
        Works.run(HandshakeWork.TAG);
    }

    @Test
    public void refusedHandshakeCancelsWorkLocksAfterTheGracePeriodAndRetriesAfterTheTimeout() throws Exception {
        Backend.setData("handshake", String.format(TERMS, false, 3600));
        // A pending sync is queued so the test can see the refusal cancel it.
        WorkUtils.enqueueRequestWithoutNetwork(HelpSyncWork.TAG, HelpSyncWork.class);
        runHandshakeWork();
        // The refusal re-enqueues the handshake; that pending entry is what the wait looks for.
        await(() -> pending(HandshakeWork.TAG) != null);

        WorkSpec lock = pending("LockDeviceWork");
        assertEquals(DeviceLockReason.GRACE_PERIOD.getValue(), lock.input.getInt("lock_reason", -1));
        // gracePeriod 3 days is 259 200 000 ms of initial delay before the lock.
        assertEquals(TimeUnit.DAYS.toMillis(3), lock.initialDelay);
        assertEquals(TimeUnit.MINUTES.toMillis(15), pending(HandshakeWork.TAG).initialDelay);
        assertNull(pending(HelpSyncWork.TAG));
        assertEquals(401, prefs().getInt("PREF_HANDSHAKE_CODE", 0));
        assertFalse(prefs().getBoolean("PREF_IS_HANDSHAKED", false));
    }

    @Test
    public void noReplyRetriesTheHandshakeNextDayAndSyncsNow() throws Exception {
        // With the backend down, the handshake gets no reply at all.
        Backend.stop();
        runHandshakeWork();
        await(() -> pending(HelpSyncWork.TAG) != null);

        assertEquals(TimeUnit.DAYS.toMillis(1), pending(HandshakeWork.TAG).initialDelay);
        // With no reply, the handshake is retried a day later but the sync runs with no delay.
        assertEquals(0, pending(HelpSyncWork.TAG).initialDelay);
    }

    @Test
    public void expiredTokenIsRefreshedAndTheSyncStillSchedulesTheNext() throws Exception {
        // expires_in 0 gives a token that is already expired. Fresh terms are then served, so the
        // refresh triggered by the sync's 403 succeeds.
        Backend.setData("handshake", String.format(TERMS, true, 0));
        Works.handshake();
        Backend.setData("handshake", String.format(TERMS, true, 3600));
        Works.sync();

        assertEquals(403, prefs().getInt("PREF_HANDSHAKE_CODE", 0));
        assertNotNull("next sync", pending(HelpSyncWork.TAG));
    }

    @Test
    public void unknownSessionLeadsToANewHandshakeAndTheSyncStillSchedulesTheNext() throws Exception {
        Works.handshake();
        String session = prefs().getString("PREF_HANDSHAKE_ID", null);
        // A restarted backend no longer knows the earlier session, so the sync is refused as an
        // unknown session.
        Backend.stop();
        Backend.start();
        Works.sync();
        // The old id is the default, so a missing key does not count as a change.
        await(() -> !session.equals(prefs().getString("PREF_HANDSHAKE_ID", session)));

        // A Serial-Number header on the handshake endpoint shows a new handshake request was made.
        assertNotNull("a new handshake", Backend.lastHeader("v1/handshake", "Serial-Number"));
        assertNotNull("next sync", pending(HelpSyncWork.TAG));
    }
}
