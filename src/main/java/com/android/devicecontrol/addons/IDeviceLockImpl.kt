package com.android.devicecontrol.addons

import android.content.Context
import com.android.devicecontrol.core.addons.IDeviceLock
import com.android.devicecontrol.core.addons.IHardware

class IDeviceLockImpl(context: Context, hardware: IHardware<Hardware>) : IDeviceLock<DeviceLock> {

    /**
     * DeviceLock is built on the hardware add-on's instance, so that add-on must be constructed
     * first.
     */
    override val deviceLock = DeviceLock(hardware.hardware)

    init {
        deviceLock.init(context)
    }

    override fun destroy() {
        deviceLock.destroy()
    }

    override fun setGoHomeFunc(block: () -> Unit) {
        deviceLock.setGoHomeFunc(block)
    }

    override fun setShowLockToastFunc(block: (message: String) -> Unit) {
        deviceLock.setShowLockToastFunc(block)
    }

    override fun setStopServiceFunc(block: () -> Unit) {
        deviceLock.setStopServiceFunc(block)
    }

    override suspend fun checkLockStatus() {
        deviceLock.checkLockStatus()
    }

    override suspend fun lockUnlockAfterChecking(
        actionId: String,
        lockUnlockDevice: Boolean,
        sendScreenshot: Boolean
    ) {
        // sendScreenshot and lockUnlockDevice trade places here; both are Boolean, so a swap
        // compiles silently.
        deviceLock.lockUnlockAfterChecking(actionId, sendScreenshot, lockUnlockDevice)
    }

    override suspend fun lockUnlockDevice(
        lockReason: Int,
        lockValue: Boolean,
        updateViaApi: Boolean
    ) {
        // lockReason moves from first to last.
        deviceLock.lockUnlockDevice(lockValue, updateViaApi, lockReason)
    }

}
