/*
 * A process-wide singleton that reports Bluetooth state as one Single. startScanningDevices clears
 * the found set, stores the emitter and starts discovery. mDiscoveryReceiver adds each found
 * device's address and, when discovery ends, takes the emitter and emits result(). A timeout
 * cancels discovery and emits whatever has been found by then. foundDevices and emitter are shared
 * between the subscribing thread and the receiver, so both are changed under the instance lock.
 */
package com.android.devicecontrol.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.brimevia.services.newapiretrofit.models.Bluetooth;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Counts paired Bluetooth devices and the devices one discovery finds. Found devices arrive
 * through mDiscoveryReceiver, which only fires after registerReceiver has been called.
 */
public class BluetoothUtils {

    private static final String TAG = "BluetoothUtils";
    /** A classic inquiry lasts about 12 seconds; a discovery that never reports its end stops here. */
    private static final long DISCOVERY_SECONDS = 15;

    private static BluetoothUtils instance;

    /**
     * Holds addresses rather than device objects, so a device reported more than once is counted
     * once.
     */
    private final Set<String> foundDevices = new HashSet<>();
    /**
     * Set for each scan and cleared by the receiver once it emits, so a finish broadcast with no
     * pending scan does nothing.
     */
    private SingleEmitter<Bluetooth> emitter;

    /**
     * Synchronized so that two first callers cannot create two instances.
     */
    public static synchronized BluetoothUtils getInstance() {
        if (instance == null) {
            instance = new BluetoothUtils();
        }
        return instance;
    }

    private BluetoothUtils() {
    }

    /**
     * Must be called before scanning; without it no discovery broadcast reaches this object, and
     * only a start failure or the timeout emits. Each registration needs a matching
     * unregisterReceiver on the same context.
     */
    public void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(mDiscoveryReceiver, filter);
    }

    public void unregisterReceiver(Context context) {
        context.unregisterReceiver(mDiscoveryReceiver);
    }

    /**
     * Emits when the discovery finishes or after DISCOVERY_SECONDS, whichever comes first. A
     * missing or disabled adapter emits at once, with isEnabled false.
     */
    public Single<Bluetooth> startScanningDevices() {
        // create runs this body once per subscription, so every subscriber starts its own
        // discovery, and the newest one replaces the stored emitter.
        return Single.<Bluetooth>create(e -> {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                e.onSuccess(result());
                return;
            }
            synchronized (this) {
                foundDevices.clear();
                emitter = e;
            }
            // A discovery that is already running is cancelled first, so startDiscovery begins a
            // fresh one.
            adapter.cancelDiscovery();
            // A false return means no discovery is running, so the result is emitted at once, with
            // the found count still zero from the clear above.
            if (!adapter.startDiscovery()) {
                e.onSuccess(result());
            }
        }).timeout(DISCOVERY_SECONDS, TimeUnit.SECONDS, Single.fromCallable(() -> {
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            return result();
        }));
    }

    /**
     * Reads the adapter afresh, so Bluetooth switched off mid-scan reports isEnabled false and
     * zero paired devices, while the found count still reflects this scan. For example, 3 bonded
     * devices and 5 found addresses give paired 3 and available 5.
     */
    private synchronized Bluetooth result() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Bluetooth bluetooth = new Bluetooth();
        boolean enabled = adapter != null && adapter.isEnabled();
        bluetooth.setIsEnabled(enabled);
        bluetooth.setPairedDevices(enabled ? adapter.getBondedDevices().size() : 0);
        bluetooth.setAvailableDevices(foundDevices.size());
        return bluetooth;
    }

    private final BroadcastReceiver mDiscoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    // Locks the outer instance, the same lock that result() and
                    // startScanningDevices use.
                    synchronized (BluetoothUtils.this) {
                        foundDevices.add(device.getAddress());
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                SingleEmitter<Bluetooth> finished;
                // Taking and clearing the emitter under the lock means a finished discovery emits
                // only once, even if another broadcast follows.
                synchronized (BluetoothUtils.this) {
                    finished = emitter;
                    emitter = null;
                }
                if (finished != null) {
                    Log.i(TAG, "Discovery finished, found " + foundDevices.size());
                    finished.onSuccess(result());
                }
            }
        }
    };
}
