/*
 * Replaces WorkManager for the tests. init builds a WorkManagerImpl with inline executors, an
 * in-memory database and no schedulers, and installs it as the delegate that WorkManager lookups
 * return. Production helpers such as WorkUtils then enqueue into it, and run starts a named
 * request. pending and enqueued read the work database, while await polls for effects that arrive
 * on other threads, idling the main looper between polls. init must come before any enqueue in a
 * test, and close hands back the real instance.
 */
package com.android.devicecontrol.works;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.impl.Processor;
import androidx.work.impl.Scheduler;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.android.devicecontrol.DeviceControl;
import com.android.devicecontrol.repository.IRepositoryResponse;
import com.android.devicecontrol.repository.Repository;
import com.android.devicecontrol.services.HelpOperationsService;

import io.reactivex.schedulers.Schedulers;

import org.robolectric.Robolectric;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The tests' WorkManager: an in-memory database and no scheduler, so a request only waits in the database (with
 * its delay, constraints and data) until a test runs it, as WorkManager would once those are met.
 */
public final class Works {

    /**
     * Set by init. pending, enqueued and run all need init to have been called first.
     */
    private static WorkManagerImpl workManager;

    private Works() {
    }

    public static void init(Context context) {
        // With inline executors, enqueueing and starting a worker happen on the calling thread.
        Executor inline = Runnable::run;
        Configuration configuration = new Configuration.Builder().setExecutor(inline).setTaskExecutor(inline).build();
        WorkManagerTaskExecutor tasks = new WorkManagerTaskExecutor(inline);
        WorkDatabase database = WorkDatabase.create(context, inline, true);
        List<Scheduler> none = Collections.emptyList();
        workManager = new WorkManagerImpl(context, configuration, tasks, database, none,
                new Processor(context, configuration, tasks, database, none));
        // From here on, WorkManager lookups in the app return this instance.
        WorkManagerImpl.setDelegate(workManager);
    }

    /** Lets later test classes have the Application's own WorkManager again. */
    public static void close() {
        WorkManagerImpl.setDelegate(null);
    }

    /**
     * A completed handshake with the backend, as the box has after HandshakeWork. Its own answer is awaited: one that
     * an earlier test left running may have set PREF_IS_HANDSHAKED already.
     */
    public static void handshake() throws InterruptedException {
        // The latch counts down on success or error alike. The 20 s await ignores its result, so a
        // timeout simply continues.
        CountDownLatch answered = new CountDownLatch(1);
        Repository.getInstance().handShake(new IRepositoryResponse() {
            @Override
            public void onSuccess(Object response) {
                answered.countDown();
            }

            @Override
            public void onError(com.brimevia.services.newapiretrofit.models.Error error) {
                answered.countDown();
            }
        }, Schedulers.single());
        answered.await(20, TimeUnit.SECONDS);
    }

    /** HelpSyncWork, then the HelpOperationsService it starts, until the service stops itself. */
    public static void sync() throws InterruptedException {
        WorkUtils.enqueueRequestWithoutNetwork(HelpSyncWork.TAG, HelpSyncWork.class);
        run(HelpSyncWork.TAG);
        // The service is built from the last intent that HelpSyncWork started. startCommand then
        // runs it until it calls stopSelf.
        HelpOperationsService service = Robolectric.buildService(HelpOperationsService.class,
                started(HelpOperationsService.class)).create().startCommand(0, 1).get();
        await(() -> shadowOf(service).isStoppedBySelf());
    }

    /** The enqueued request under a unique name, or null. */
    public static WorkSpec pending(String name) {
        // Only ENQUEUED requests count: running, blocked and finished ones under the same name are
        // skipped. A periodic request shows as ENQUEUED again after each run.
        for (WorkSpec.IdAndState work : workManager.getWorkDatabase().workSpecDao().getWorkSpecIdAndStatesForName(name)) {
            if (work.state == WorkInfo.State.ENQUEUED) {
                return workManager.getWorkDatabase().workSpecDao().getWorkSpec(work.id);
            }
        }
        return null;
    }

    /** Every unfinished request: its unique name, its delay or interval. */
    public static List<String> enqueued() {
        List<String> works = new java.util.ArrayList<>();
        WorkDatabase database = workManager.getWorkDatabase();
        for (String id : database.workSpecDao().getAllUnfinishedWork()) {
            WorkSpec spec = database.workSpecDao().getWorkSpec(id);
            // The names print as a list, e.g. "[MWork] in 15 min". Integer division shows delays
            // under a minute as 0 min.
            works.add(database.workNameDao().getNamesForWorkSpecId(id) + (spec.isPeriodic()
                    ? " every " + spec.intervalDuration / 60000 + " min" : " in " + spec.initialDelay / 60000 + " min"));
        }
        return works;
    }

    /** Runs the enqueued request under name; doWork runs on the main looper. */
    public static void run(String name) {
        // If nothing is enqueued under the name, pending returns null and this throws
        // NullPointerException.
        workManager.startWork(pending(name).id);
        // Idling runs whatever the worker posted to the main looper before run returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 20 s for what another thread (RxJava's, the backend's) brings about. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 400 rounds of 50 ms make 20 s. On timeout it returns quietly, leaving the caller's
        // assertion to report the failure. Each round idles the main looper, so callbacks posted
        // there can run.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(DeviceControl.getInstance());
    }

    /** The last start of a service class, or null. */
    public static Intent started(Class<?> service) {
        Intent last = null;
        for (Intent intent : shadowOf(DeviceControl.getInstance()).getAllStartedServices()) {
            // Later matches overwrite earlier ones, so the most recent start of the class is
            // returned.
            if (service.getName().equals(intent.getComponent().getClassName())) {
                last = intent;
            }
        }
        return last;
    }
}
