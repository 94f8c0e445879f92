package com.android.devicecontrol.core.addons

/**
 * Every default throws NotImplementedError, so an implementation must override each member it
 * uses.
 */
interface IDeviceLock<DeviceLock : Any> {

    val deviceLock: DeviceLock
        get() {
            throw NotImplementedError("An operation is not implemented: Not yet implemented")
        }

    fun destroy() {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    fun setGoHomeFunc(block: () -> Unit) {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    fun setShowLockToastFunc(block: (message: String) -> Unit) {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    fun setStopServiceFunc(block: () -> Unit) {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    suspend fun checkLockStatus() {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    /**
     * lockUnlockDevice and sendScreenshot are both Boolean; pass them by name, since a positional
     * swap still compiles.
     */
    suspend fun lockUnlockAfterChecking(
        actionId: String,
        lockUnlockDevice: Boolean,
        sendScreenshot: Boolean
    ) {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

    /**
     * lockReason is a plain Int with no range checked here.
     */
    suspend fun lockUnlockDevice(
        lockReason: Int,
        lockValue: Boolean,
        updateViaApi: Boolean
    ) {
        throw NotImplementedError("An operation is not implemented: Not yet implemented")
    }

}
