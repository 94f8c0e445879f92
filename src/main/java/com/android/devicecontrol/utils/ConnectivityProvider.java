/*
 * The system's default-network callback and explicit validateConnections calls feed one chain:
 * NetworkValidator probes off the main thread, and its outcome reaches notifier. notifier records
 * the new State and passes the outcome to every registered INetworkCallback on the main thread.
 * The singleton guards the callback map and the last State with its own lock. networkValidated is
 * touched only from the ConnectivityManager callback, where it stops repeated capability reports
 * from starting extra checks. Callers register under a key and remove with the same key.
 */
package com.android.devicecontrol.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;

import com.brimevia.services.newapiretrofit.NetworkValidator;

import io.reactivex.Scheduler;
import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import okhttp3.ResponseBody;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Watches the default network and tells every registered callback, on the main thread, whether
 * there is a network, whether it reaches the internet and whether the backend answers.
 */
public class ConnectivityProvider {

    private static final String TAG = "ConnectivityProvider";
    private static final String NO_INTERNET = "No internet connection.";

    public interface INetworkCallback {
        void onValidAndConnected(boolean isStateChanged);

        void onConnectedNoInternet();

        void onServerNotReachable();

        void onNoInternet();
    }

    /**
     * Last reported outcome; it is UNKNOWN only until the first report, so the first VALID always
     * counts as a change.
     */
    private enum State { UNKNOWN, VALID, NO_INTERNET, NOT_REACHABLE, OFFLINE }

    private static ConnectivityProvider instance;

    private final Context context;
    private final ConnectivityManager connectivityManager;
    /**
     * Keyed by a caller-chosen string and notified in registration order; re-adding a key replaces
     * the callback but keeps its original position.
     */
    private final Map<String, INetworkCallback> callbacks = new LinkedHashMap<>();
    private State state = State.UNKNOWN;
    private Boolean networkValidated;

    /**
     * Fans a validation result out to every callback; onValidAndConnected tells them whether the
     * last known state was something else.
     */
    private final INetworkCallback notifier = new INetworkCallback() {
        @Override
        public void onValidAndConnected(boolean isStateChanged) {
            // The isStateChanged argument is ignored, because validateConnections always passes
            // false, so the flag comes from the stored State. Example: VALID then VALID again
            // gives changed=false, while OFFLINE then VALID gives true.
            boolean changed = changeState(State.VALID);
            for (INetworkCallback callback : snapshot()) {
                callback.onValidAndConnected(changed);
            }
        }

        @Override
        public void onConnectedNoInternet() {
            changeState(State.NO_INTERNET);
            for (INetworkCallback callback : snapshot()) {
                callback.onConnectedNoInternet();
            }
        }

        @Override
        public void onServerNotReachable() {
            changeState(State.NOT_REACHABLE);
            for (INetworkCallback callback : snapshot()) {
                callback.onServerNotReachable();
            }
        }

        @Override
        public void onNoInternet() {
            changeState(State.OFFLINE);
            for (INetworkCallback callback : snapshot()) {
                callback.onNoInternet();
            }
        }
    };

    public static synchronized ConnectivityProvider getInstance(Context context) {
        if (instance == null) {
            instance = new ConnectivityProvider(context);
        }
        return instance;
    }

    private ConnectivityProvider(Context context) {
        this.context = context;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        connectivityManager.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
            // Android follows every onAvailable with onCapabilitiesChanged, so only a change of
            // the validated flag starts a check.
            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                boolean validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                // networkValidated starts null, so the first report after startup or after onLost
                // always starts a check, whatever the flag.
                if (networkValidated == null || networkValidated != validated) {
                    networkValidated = validated;
                    Log.i(TAG, "Default network changed, validated= " + validated);
                    validateConnections(AndroidSchedulers.mainThread(), notifier);
                }
            }

            @Override
            public void onLost(Network network) {
                // Cleared so that the next network's first capabilities report counts as new even
                // if it carries the same validated flag as the lost one.
                networkValidated = null;
                Log.i(TAG, "Default network lost");
                // Posted to the main thread because this callback does not arrive there; no probe
                // is needed when there is no network.
                AndroidSchedulers.mainThread().scheduleDirect(notifier::onNoInternet);
            }
        });
    }

    public synchronized void addCallback(INetworkCallback callback, String key) {
        callbacks.put(key, callback);
    }

    public synchronized void removeCallback(String key) {
        callbacks.remove(key);
    }

    /**
     * Copies the callbacks under the lock, so a callback may add or remove itself while being
     * notified without disturbing the loop.
     */
    private synchronized List<INetworkCallback> snapshot() {
        return new ArrayList<>(callbacks.values());
    }

    private synchronized boolean changeState(State newState) {
        boolean changed = state != newState;
        state = newState;
        return changed;
    }

    /**
     * Checks network, then internet, then the backend, and reports the first that fails, or
     * onValidAndConnected(false) when all pass (the caller asked, so nothing changed by itself).
     */
    public void validateConnections(Scheduler scheduler, INetworkCallback callback) {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // A null NetworkInfo means no active network. Only this branch skips NetworkValidator, and
        // it still goes through the scheduler so the callback runs on the requested thread.
        if (networkInfo == null || !networkInfo.isConnected()) {
            scheduler.scheduleDirect(callback::onNoInternet);
            return;
        }
        NetworkValidator.getInstance(context).isInternetConnectedAndValid(context, scheduler,
                new SingleObserver<Response<ResponseBody>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onSuccess(Response<ResponseBody> response) {
                        callback.onValidAndConnected(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.i(TAG, "Validation failed: " + e.getMessage());
                        // This text must match NetworkValidator's message for an unvalidated
                        // network. Any other error, including a null message, an HTTP failure or a
                        // socket error, is reported as server not reachable.
                        if (NO_INTERNET.equals(e.getMessage())) {
                            callback.onConnectedNoInternet();
                        } else {
                            callback.onServerNotReachable();
                        }
                    }
                });
    }
}
