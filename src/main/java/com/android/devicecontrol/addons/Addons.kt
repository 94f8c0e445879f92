package com.android.devicecontrol.addons

import android.content.Context

/**
 * The device add-ons as the services use them; DeviceLock is built on the Hardware add-on. Each registers its
 * receivers until destroy.
 */
class Addons(context: Context) {
    val hardware = IHardwareImpl(context)
    val deviceLock = IDeviceLockImpl(context, hardware)
    val app = IAppImpl(context)
    val androidSystem = IAndroidSystemImpl(context)

    fun destroy() {
        app.destroy()
        deviceLock.destroy()
        androidSystem.destroy()
        hardware.destroy()
    }
}
