package com.android.devicecontrol.addons

import android.content.Context
import com.android.devicecontrol.core.addons.IHardware
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class IHardwareImpl(context: Context) : IHardware<Hardware> {

    /**
     * Hardware receives the context in its constructor and again through init.
     */
    override val hardware = Hardware(context)

    init {
        hardware.init(context)
    }

    override fun destroy() {
        hardware.destroy()
    }

    override suspend fun currentResolution(): String {
        // Resolution is read on the main thread; the caller suspends until it returns.
        return withContext(Dispatchers.Main) {
            hardware.getCurrentResolution()
        }
    }

    /**
     * Not suspending, so this runs on the caller's thread.
     */
    override fun setResolution(resolution: String) {
        hardware.setResolution(resolution)
    }

    override suspend fun isHdmiCablePlugged(): Boolean {
        return hardware.isHdmiCablePlugged()
    }

    override suspend fun isHdmiCecOn(): Boolean {
        return hardware.isHdmiCecOn()
    }

    override suspend fun controlHdmiCec(
        on: Boolean, oneKeyPlay: Boolean,
        oneKeyPowerOff: Boolean, autoLanguage: Boolean
    ) {
        hardware.controlHdmiCec(
            on, oneKeyPlay, oneKeyPowerOff,
            autoLanguage
        )
    }
}
