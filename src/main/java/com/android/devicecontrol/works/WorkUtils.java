/*
 * All one-time methods funnel into enqueue, filling in Data.EMPTY or a zero delay where the method
 * name omits them. The periodic method builds its own request and always requires a network.
 * cancelRequest and the two state queries address work by the same unique name used to enqueue it.
 * isEnqueued and isRunning block the calling thread on WorkManager's future until it answers.
 */
package com.android.devicecontrol.works;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.android.devicecontrol.DeviceControl;

import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Every request is unique work under the given name, and a new request replaces the pending or
 * running one. Requests whose method name lacks WithoutNetwork wait for a connected network.
 */
public final class WorkUtils {

    private WorkUtils() {
    }

    private static WorkManager workManager() {
        return WorkManager.getInstance(DeviceControl.getInstance());
    }

    /**
     * NOT_REQUIRED lets the work run offline; CONNECTED holds it until a network is connected.
     */
    private static Constraints constraints(boolean network) {
        return new Constraints.Builder()
                .setRequiredNetworkType(network ? NetworkType.CONNECTED : NetworkType.NOT_REQUIRED)
                .build();
    }

    private static void enqueue(String name, Class<? extends ListenableWorker> worker, Data data, long delay,
                                TimeUnit unit, boolean network) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(worker)
                .setConstraints(constraints(network))
                .setInputData(data)
                .setInitialDelay(delay, unit)
                .build();
        // REPLACE cancels a pending or running request of the same name, so enqueuing twice leaves
        // only the newer request, and its delay counts from the second call.
        workManager().enqueueUniqueWork(name, ExistingWorkPolicy.REPLACE, request);
    }

    public static void cancelAll() {
        // Cancels every piece of work WorkManager holds for the app, not only work enqueued
        // through this class.
        workManager().cancelAllWork();
    }

    public static void cancelRequest(String name) {
        workManager().cancelUniqueWork(name);
    }

    public static void enqueueRequest(String name, Class<? extends ListenableWorker> worker) {
        enqueue(name, worker, Data.EMPTY, 0, TimeUnit.MILLISECONDS, true);
    }

    public static void enqueueRequestWithoutNetwork(String name, Class<? extends ListenableWorker> worker) {
        enqueue(name, worker, Data.EMPTY, 0, TimeUnit.MILLISECONDS, false);
    }

    public static void enqueueRequestWithData(String name, Data data, Class<? extends ListenableWorker> worker) {
        enqueue(name, worker, data, 0, TimeUnit.MILLISECONDS, true);
    }

    public static void enqueueRequestWithDataWithoutNetwork(String name, Data data,
                                                            Class<? extends ListenableWorker> worker) {
        enqueue(name, worker, data, 0, TimeUnit.MILLISECONDS, false);
    }

    public static void enqueueDelayedRequest(String name, Class<? extends ListenableWorker> worker, int delay,
                                             TimeUnit unit) {
        enqueue(name, worker, Data.EMPTY, delay, unit, true);
    }

    public static void enqueueDelayedRequestWithoutNetwork(String name, Class<? extends ListenableWorker> worker,
                                                           int delay, TimeUnit unit) {
        enqueue(name, worker, Data.EMPTY, delay, unit, false);
    }

    public static void enqueueDelayedRequestWithDataWithoutNetwork(String name, Data data, int delay, TimeUnit unit,
                                                                   Class<? extends ListenableWorker> worker) {
        enqueue(name, worker, data, delay, unit, false);
    }

    /**
     * WorkManager runs periodic work at most every 15 minutes; a shorter interval is raised to that.
     */
    public static void enqueuePeriodicRequest(String name, Class<? extends ListenableWorker> worker, int interval,
                                              TimeUnit unit) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(worker, interval, unit)
                .setConstraints(constraints(true))
                .build();
        // REPLACE also cancels a running periodic request and restarts the schedule, so each
        // re-registration starts the period again from that moment.
        workManager().enqueueUniquePeriodicWork(name, ExistingPeriodicWorkPolicy.REPLACE, request);
    }

    public static boolean isEnqueued(String name) throws ExecutionException, InterruptedException {
        return hasState(name, WorkInfo.State.ENQUEUED);
    }

    public static boolean isRunning(String name) throws ExecutionException, InterruptedException {
        return hasState(name, WorkInfo.State.RUNNING);
    }

    private static boolean hasState(String name, WorkInfo.State state)
            throws ExecutionException, InterruptedException {
        // get blocks the caller until WorkManager answers, and its failures surface as the
        // declared exceptions.
        List<WorkInfo> infos = workManager().getWorkInfosForUniqueWork(name).get();
        // One unique name can list several WorkInfos, such as a cancelled one left by REPLACE
        // beside its successor. Any match gives true; no match or an empty list gives false.
        for (WorkInfo info : infos) {
            if (info.getState() == state) {
                return true;
            }
        }
        return false;
    }
}
