/*
 * Calls RegisterPushServicesWork's onSuccess and onError directly, without running doWork or
 * starting Backend. After each call it reads the initial delay of the retry enqueued under the
 * work's unique name TAG. The expected sequence is 30, 60 and 120 seconds, and one success brings
 * the next failure back to 30.
 */
package com.android.devicecontrol.works;

import static org.junit.Assert.assertEquals;

import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.android.devicecontrol.DeviceControl;

import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A failed push registration is tried again after 30 s, then twice as long each time, until one succeeds. */
@RunWith(RobolectricTestRunner.class)
public class RegisterPushServicesWorkTest {

    private final DeviceControl app = DeviceControl.getInstance();

    @Test
    public void failuresRetryAfterADoublingDelayThatSuccessResets() throws Exception {
        // The parameters are built by hand with empty input data, because only the callbacks are
        // exercised.
        RegisterPushServicesWork work = new RegisterPushServicesWork(app, new WorkerParameters(UUID.randomUUID(),
                Data.EMPTY, Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0, null, null, null, null,
                null));
        // Starting with a success puts the delay back to its base, whatever state an earlier call
        // left.
        work.onSuccess(null);
        work.onError(null);
        assertEquals(30, nextDelaySeconds());
        work.onError(null);
        assertEquals(60, nextDelaySeconds());
        work.onError(null);
        assertEquals(120, nextDelaySeconds());
        work.onSuccess(null);
        work.onError(null);
        assertEquals(30, nextDelaySeconds());
    }

    /** The initial delay of the registration waiting to run. */
    private long nextDelaySeconds() throws Exception {
        // The lookups run on a separate thread and are awaited with get(), because the
        // application's own WorkManager database refuses main-thread queries.
        return Executors.newSingleThreadExecutor().submit(() -> {
            for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork(RegisterPushServicesWork.TAG).get()) {
                if (info.getState() == WorkInfo.State.ENQUEUED) {
                    // initialDelay is stored in milliseconds, so 30000 becomes 30.
                    return WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao()
                            .getWorkSpec(info.getId().toString()).initialDelay / 1000;
                }
            }
            // -1 when no retry is enqueued, so a missing reschedule fails the equality rather than
            // throwing.
            return -1L;
        }).get();
    }
}
