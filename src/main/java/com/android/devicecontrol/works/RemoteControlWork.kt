/*
 * Reads one characteristic from a bonded Bluetooth remote over GATT and saves it as the remote's
 * battery level. The callbacks chain connection, service discovery and read, and every path that
 * ends the exchange sets the finished flag. doWork polls that flag once a minute and then
 * disconnects. runRemoteControlWork enqueues the work and calls back when it is done.
 */
package com.android.devicecontrol.works

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.util.Log

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.android.devicecontrol.R
import com.android.devicecontrol.core.extensions.isNotNull
import com.android.devicecontrol.utils.Preferences

import java.util.UUID
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class RemoteControlWork(appContext: Context, workerParams: WorkerParameters) :
    CoroutineWorker(appContext, workerParams) {

    /**
     * Written from the GATT callbacks and read by the polling loop in doWork; once it is true,
     * doWork tears the connection down and returns.
     */
    private var finished = false
    private val bluetoothManager =
        applicationContext.getSystemService(BluetoothManager::class.java)
    private val bluetoothAdapter = bluetoothManager.adapter
    private val serviceUuid = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")
    private val characteristicUuid = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb")
    private fun getPairedDevices(): Set<BluetoothDevice> = bluetoothAdapter.bondedDevices

    override suspend fun doWork(): Result {
        // Without a bonded device of that name, the work fails before any GATT call.
        val remoteDevice = getPairedDevices().find {
            it.name == applicationContext.getString(R.string.remote_name)
        } ?: return Result.failure()
        var gatt: BluetoothGatt? = null
        val remote = bluetoothAdapter.getRemoteDevice(remoteDevice.address)
        Log.i(TAG, "Remote Control found: $remote")
        remote?.also {
            // With autoConnect true, the connection is made whenever the remote becomes available
            // instead of being a single direct attempt.
            gatt = it.connectGatt(
                applicationContext,
                true,
                object : BluetoothGattCallback() {
                    override fun onConnectionStateChange(
                        gatt: BluetoothGatt?,
                        status: Int,
                        newState: Int,
                    ) {
                        // A successful connect starts service discovery, and a successful change
                        // to any other state, such as disconnected, ends the work. A non-success
                        // status sets nothing, so the poll keeps waiting.
                        if ((status == BluetoothGatt.GATT_SUCCESS) &&
                            (newState == BluetoothProfile.STATE_CONNECTED)
                        ) {
                            gatt?.discoverServices()
                        } else if (
                            (status == BluetoothGatt.GATT_SUCCESS)
                        ) {
                            finished = true
                        }
                    }

                    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
                        val service = gatt?.getService(serviceUuid)
                        val characteristic = service?.getCharacteristic(characteristicUuid)

                        // A failed status, a missing service or a missing characteristic ends the
                        // work without a read.
                        val errorConditions = (status != BluetoothGatt.GATT_SUCCESS) ||
                            !service.isNotNull() || !characteristic.isNotNull()
                        if (errorConditions) {
                            // Nothing to read: the work ends and closes the connection.
                            finished = true
                            return
                        }
                        gatt?.readCharacteristic(characteristic)
                    }

                    // Both read overloads defer to saveBatteryLevel; the value array of the newer
                    // one is ignored, and the level is read from the characteristic.
                    @Deprecated("Deprecated in Java")
                    override fun onCharacteristicRead(
                        gatt: BluetoothGatt?,
                        characteristic: BluetoothGattCharacteristic?,
                        status: Int,
                    ) {
                        saveBatteryLevel(status, characteristic)
                    }

                    override fun onCharacteristicRead(
                        gatt: BluetoothGatt,
                        characteristic: BluetoothGattCharacteristic,
                        value: ByteArray,
                        status: Int,
                    ) {
                        saveBatteryLevel(status, characteristic)
                    }
                },
            )
        }

        // Poll until the battery level was read or the connection was closed
        while (!finished) delay(TimeUnit.MINUTES.toMillis(1))

        // gatt stays null only if remote was null, and then both calls are skipped.
        gatt?.disconnect()
        gatt?.close()

        return Result.success()
    }

    private fun saveBatteryLevel(
        status: Int,
        characteristic: BluetoothGattCharacteristic?,
    ) {
        if ((status == BluetoothGatt.GATT_SUCCESS) && characteristic?.uuid == characteristicUuid &&
            characteristic != null
        ) {
            // Reads the first byte as unsigned, so a byte of 0xFF gives 255, not -1; getIntValue
            // gives null for an empty value, and then nothing is saved.
            val batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0)
            if (batteryLevel.isNotNull()) {
                Log.i(TAG, "Remote control battery percentage: $batteryLevel")
                Preferences.saveIntPreference(
                    "PREF_REMOTE_BATTERY",
                    batteryLevel!!,
                )
            }
        }
        // Set on every path, so a failed or mismatched read still ends the poll.
        finished = true
    }

    companion object {
        const val TAG = "RemoteControlWork"
    }
}

/**
 * Enqueues the worker with no network requirement, then checks its state once a minute on
 * Dispatchers.IO. onFinish runs on that coroutine once the work is neither enqueued nor running.
 */
fun runRemoteControlWork(onFinish: () -> Unit) {
    WorkUtils.enqueueRequestWithoutNetwork(RemoteControlWork.TAG, RemoteControlWork::class.java)

    CoroutineScope(Dispatchers.IO).launch {
        while (true) {
            val enqueued = WorkUtils.isEnqueued(RemoteControlWork.TAG)
            val running = WorkUtils.isRunning(RemoteControlWork.TAG)
            if (!(enqueued or running)) break
            delay(TimeUnit.MINUTES.toMillis(1))
        }

        onFinish()
    }
}
