/*
 * Checks the run-time receivers that RemoteAssistanceService and its add-ons register, along with
 * the sleep timer and TestJob. receivers() maps each live registration to the BaseReceiver class
 * that encloses it and to the permission a sender needs, so one assertion covers every
 * registration and its guard. Actions are sent as real broadcasts, and the test waits for their
 * effects on the PowerManager shadow, preferences, alarms, system properties and later broadcasts.
 * setUp forces SDK R, initialises Works, starts the fake backend and handshakes; tearDown stops
 * both in reverse order.
 */
package com.android.devicecontrol.receivers;

import static com.android.devicecontrol.works.Works.await;
import static com.android.devicecontrol.works.Works.prefs;
import static com.android.devicecontrol.works.Works.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.services.RemoteAssistanceService;
import com.android.devicecontrol.services.SleepTimerService;
import com.android.devicecontrol.utils.Utils;
import com.android.devicecontrol.works.TestJob;
import com.android.devicecontrol.works.Works;

import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/** The receivers RemoteAssistanceService and its add-ons register, the sleep timer and TestJob. */
@RunWith(RobolectricTestRunner.class)
public class RuntimeReceiversTest {

    /**
     * The permission that guards the private receivers in the expected map below.
     */
    private static final String PRIVATE = "com.android.devicecontrol.PRIVATE";

    private final DeviceControl app = DeviceControl.getInstance();
    private final ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        Works.init(app);
        Backend.start();
        Works.handshake();
    }

    @After
    public void tearDown() {
        Backend.stop();
        Works.close();
    }

    /**
     * Returns only the action of the most recent broadcast; it throws if nothing has been sent
     * yet.
     */
    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    /** The run-time receivers registered now, by class, with the permission a sender needs. */
    private Map<String, String> receivers() {
        // Registrations whose receiver is not nested in a BaseReceiver subclass are skipped. A
        // null permission becomes the string "null", and a second registration from the same class
        // overwrites the first.
        Map<String, String> receivers = new TreeMap<>();
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            Class<?> owner = receiver.broadcastReceiver.getClass().getEnclosingClass();
            if (owner != null && BaseReceiver.class.isAssignableFrom(owner)) {
                receivers.put(owner.getSimpleName(), String.valueOf(receiver.broadcastPermission));
            }
        }
        return receivers;
    }

    @Test
    public void theServicesReceiversAreGuardedActOnTheirSendersAndGoWithTheService() throws Exception {
        // Only onCreate runs; registration happens there, without a start command.
        var service = Robolectric.buildService(RemoteAssistanceService.class).create();
        // One receiver is guarded by its own permission, two by the private one, and two accept
        // any sender.
        assertEquals(Map.of("AppUpdatesReceiver", "com.android.devicecontrol.TRIGGER_APP_UPDATE",
                "DeviceLockManagementReceiver", PRIVATE, "DisplayStatusReceiver", "null", "RebootReceiver", PRIVATE,
                "SendStatusReceiver", "null"), receivers());

        // As the operator's apps, holding the permission, ask.
        Utils.sendBroadCast(app, new Intent("com.android.devicecontrol.action.REBOOT"));
        // The reboot shows up only as the PowerManager shadow's count.
        await(() -> shadowOf(app.getSystemService(PowerManager.class)).getTimesRebooted() == 1);

        // Screen-on leads to a lock query; the backend answers locked, which ends in the
        // sys.deviceLocked preference.
        Backend.setData("lock", "{\"isLocked\": true}");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        await(() -> prefs().getBoolean("sys.deviceLocked", false));

        // A one-hour timer is armed so the screen-off path has an alarm to cancel.
        SleepTimerService.set(app, TimeUnit.HOURS.toMillis(1));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The receiver's thread cancels the alarm, then says so.
        await(() -> new ArrayList<>(shadowOf(app).getBroadcastIntents()).stream()
                .anyMatch(intent -> "com.android.devicecontrol.action.SLEEP_TIMER_CANCELED".equals(intent.getAction())));
        assertNull(alarms.peekNextScheduledAlarm());
        // A cancelled timer leaves the property empty.
        assertEquals("", SystemProperties.get("sys.sleepTimer"));

        service.destroy();
        // Destroying the service unregisters every receiver it and its add-ons registered.
        assertTrue(receivers().isEmpty());
    }

    @Test
    public void sleepTimerSetsAnExactAlarmThatTurnsTheTvOff() throws Exception {
        // The timer is set for 60 000 ms (one minute).
        SleepTimerService.set(app, 60_000);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        // An exact match is possible because Robolectric's elapsed-realtime clock only moves when
        // the test advances it.
        assertEquals(SystemClock.elapsedRealtime() + 60_000, alarm.getTriggerAtMs());
        long sleepAt = Long.parseLong(SystemProperties.get("sys.sleepTimer"));
        // The property holds a wall-clock deadline, which is compared within 5 s because real time
        // does move.
        assertTrue(Math.abs(System.currentTimeMillis() + 60_000 - sleepAt) < 5_000);
        assertEquals("com.android.devicecontrol.action.SLEEP_TIMER_SET", lastBroadcast());

        // Firing the alarm only records a service start, so the test builds SleepTimerService from
        // that intent and runs its start command.
        alarms.fireAlarm(alarm);
        Robolectric.buildIntentService(SleepTimerService.class, started(SleepTimerService.class))
                .create().startCommand(0, 1);
        await(() -> "com.android.devicecontrol.action.TURN_OFF_TV".equals(lastBroadcast()));
        // Once the TV is turned off, the property is cleared as it is on cancel.
        assertEquals("", SystemProperties.get("sys.sleepTimer"));
    }

    @Test
    public void testJobIsOneDailyJobThatEndsAtOnce() {
        TestJob.startPooling(app);
        // A second call must not add a second job.
        TestJob.startPooling(app);

        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(TestJob.class.getName(), jobs.get(0).getService().getClassName());
        // The job repeats once a day.
        assertEquals(TimeUnit.DAYS.toMillis(1), jobs.get(0).getIntervalMillis());
        // false from onStartJob means nothing is left running for the job; it is called here with
        // null parameters.
        assertFalse(Robolectric.buildService(TestJob.class).create().get().onStartJob(null));
    }
}
